/*
 * Builds and sends an HTML mail through Apache Commons Email, using the configured SMTP host,
 * sender, optional port and optional login, and attaches each listed file. send reports its
 * outcome as text rather than by throwing. It returns the library's send result on success, an
 * empty string when no receiver passed the check, and the exception message on failure.
 */
package org.hw.sml.manager.support.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeUtility;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.hw.sml.support.LoggerHelper;

public class EmailSender {

	private String hostServer;
	private String from;
	private int port;
	
	private boolean auth = true;
	private String username;
	private String password;
	
	private String fromName;
	
	public EmailSender(){}
	
	/**
	 * 发送邮件
	 * @param subject 邮件主题
	 * @param recievers 邮件接收者
	 * @param msg 邮件内容
	 * @param filepathNames 附件列表
	 * @return
	 */
	@SuppressWarnings("unused")
	public String send(String subject,String recievers,String msg,List<String> filepathNames){
		
		
		//返回的异常信息  
		String result = "";
		try{
			List<EmailAttachment> emailList = new ArrayList<EmailAttachment>();
			boolean hasReceiver = false;
			HtmlEmail email = new HtmlEmail();
			email.setHostName(hostServer);
			email.setFrom(from, fromName);
			
			// A port of zero or less leaves the library's default SMTP port in place.
			if(port>0) {
				email.setSmtpPort(port);
			}
			if(auth) {
				email.setAuthentication(username, password);
			}
			email.setCharset("GBK");
			email.setSubject(subject);
			email.setHtmlMsg(msg);
			//接收者处理
			if(recievers != null && recievers.trim().length() > 0) {
				for(String reciever : recievers.split(",")) {
					// Only entries with an @ after the first character are added; other entries
					// are skipped silently.
					if(reciever.indexOf("@") > 0) {
						email.addTo(reciever);
						hasReceiver = true;
					}
				}
			}
			
			//附件处理
			for(String filepathname : filepathNames) {
				EmailAttachment emailAttachment=new EmailAttachment();
			    emailAttachment.setDisposition(EmailAttachment.ATTACHMENT);
			    emailAttachment.setPath(filepathname);
			    emailAttachment.setDescription(filepathname);
			    String filename = getFileName(filepathname);
			    // The display name is MIME-encoded so that non-ASCII file names survive in the
			    // mail headers.
			    filename = MimeUtility.encodeText(filename);
			    emailAttachment.setName(filename);
				emailList.add(emailAttachment);
		    }
			for(EmailAttachment attachment : emailList) {
				email.attach(attachment);
			}
			LoggerHelper.info(this.getClass(), "email msg : receivers["+recievers+"],msg["+msg+"].");
			// If no receiver was added, nothing is sent and the empty result comes back.
			if(hasReceiver){		
				result = email.send();
			}
			return result;
			
		}catch(EmailException e){
			LoggerHelper.error(this.getClass(), "EmailSenderZJ.send():" + e.getMessage());
			result = e.getMessage();
		}catch(Exception e){
			LoggerHelper.error(this.getClass(), "EmailSenderZJ.send():" + e.getMessage());
			result = e.getMessage();
		}
		return result;
	}
	
	//获取文件名称
	private static String getFileName(String filePathname) {
		// A path with no dot gets .xlsx appended, then the part after the last separator is taken;
		// on a system using /, /tmp/report becomes report.xlsx.
		if(filePathname.indexOf(".") == -1) {
			filePathname += ".xlsx";
		}
		
		return filePathname.substring(filePathname.lastIndexOf(File.separator) + 1);
	}
}
