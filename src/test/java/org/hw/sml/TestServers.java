package org.hw.sml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpFileSystemAccessor;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemProxy;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;

/**
 * real FTP and SFTP servers on free ports of 127.0.0.1, user u with password p, serving root
 */
public class TestServers {

	public static FtpServer ftp(File root, int port) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("u");
		user.setPassword("p");
		// The absolute path keeps the home directory independent of the working directory.
		user.setHomeDirectory(root.getAbsolutePath());
		// Without WritePermission the user could only read and list.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	public static SshServer sftp(File root) throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		// With no file path given, the host key is generated at startup.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> "u".equals(user) && "p".equals(password));
		SftpSubsystemFactory factory = new SftpSubsystemFactory();
		// a trailing slash names the folder itself, as OpenSSH's sftp-server takes it
		factory.setFileSystemAccessor(new SftpFileSystemAccessor() {
			public Path resolveLocalFilePath(SftpSubsystemProxy subsystem, Path rootDir, String remotePath) throws IOException {
				// Trailing slashes are stripped only from paths longer than one character, so
				// "/dir//" becomes "/dir" while "/" stays the root.
				return SftpFileSystemAccessor.super.resolveLocalFilePath(subsystem, rootDir, remotePath.length() > 1 ? remotePath.replaceAll("/+$", "") : remotePath);
			}
		});
		sshd.setSubsystemFactories(Collections.singletonList(factory));
		// Every session sees root as its file system root.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		sshd.start();
		return sshd;
	}

	public static int freePort() throws Exception {
		// Port 0 lets the system choose a free port; the socket is closed again so a server
		// started later can bind it.
		java.net.ServerSocket s = new java.net.ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
