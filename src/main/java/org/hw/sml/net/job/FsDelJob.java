/*
 * Scheduled cleanup job that connects to the file store named by dir, lists the entries directly
 * under its path, and deletes by the rule chosen in type. Type 0 removes files older than htime
 * hours. Type 1 trims the files matching each comma-separated pattern in mname down to leaveLimit
 * names. Type 3 recursively removes subdirectories whose names parse as dates older than htime
 * hours. The connection is opened with login before listing and always closed in the finally
 * block.
 */
package org.hw.sml.net.job;

import java.util.Date;
import java.util.List;

import org.hw.sml.core.build.SmlTools;
import org.hw.sml.manager.support.job.CronJob;
import org.hw.sml.manager.support.tools.Dates;
import org.hw.sml.net.fs.F;
import org.hw.sml.net.fs.Fs;
import org.hw.sml.support.LoggerHelper;
import org.hw.sml.tools.DateTools;
import org.hw.sml.tools.MapUtils;
import org.hw.sml.tools.RegexUtils;

public class FsDelJob extends CronJob {
	//查找规则类型 0 文件修改时间时长(默认) 1 保存最新几个 3 目录名时间时长
	private String type = "0";
	/**
	 * Passed to Fs.FsFactory.createFs; the path that gets listed and deleted in is read back from
	 * fs.getUrls(), not from this string.
	 */
	private String dir;
	
	private String mname = "" ;//文件名匹配规则(正则,逗号分隔)
	/**
	 * Age limit in hours for types 0 and 3; at 0 or below neither mode runs.
	 */
	private int htime = -1;//h
	/**
	 * Number of matches kept per pattern in type 1; at 0 or below that mode does not run.
	 */
	private int leaveLimit = -1;

	@Override
	public void execute() throws Exception {
		Fs fs=Fs.FsFactory.createFs(dir);
		try {
			fs.login();
			List<F> files=fs.lsf(fs.getUrls().getPath());
			// A type other than 0, 1 or 3, or a mode whose limit is unset, falls through every
			// branch and deletes nothing.
			if(type.equals("0")&&htime>0){
				for(F file:files){
					// Age is in whole hours since last modification; a file exactly htime hours
					// old is kept, and directories are left to type 3.
					if(file.getFileType() != F.FT.dir && Dates.subHours(new Date(), file.getLasttime())>htime){
						del(fs,fs.getUrls().getPath()+"/"+file.getFilename());
					}
				}
			}else if(type.equals("1")&&SmlTools.isNotEmpty(mname)&&leaveLimit>0){
				MapUtils.sort(files, "lasttime");
				// Each pattern keeps its own count, so with mname "a,b" and leaveLimit 2, up to
				// two matches of each pattern survive.
				for(String mn: mname.split(",")){
					List<String> names = MapUtils.newArrayList();
					for(F f:files){
						// If matching throws for a pattern, that file is left out of the list
						// instead of aborting the job.
						try{
							if(RegexUtils.matchSubString(mn, f.getFilename()).length>0){
								names.add(f.getFilename());
							}
						}catch(Exception e){}
					}
					// 按时间排序后从最旧的开始删除,只保留 leaveLimit 个
					while(names.size()>this.leaveLimit){
						del(fs,fs.getUrls().getPath()+"/"+names.remove(0));
					}
				}
			} else if (type.equals("3") && htime > 0) {
				for(F file:files){
					if(file.getFileType() == F.FT.dir){
						// Only directories whose names DateTools.parse accepts are candidates; a
						// null result leaves the directory untouched.
						Date time = DateTools.parse(file.getFilename());
						if(time != null){
							if (Dates.subHours(DateTools.date(), time) > this.htime) {
								delDir(fs, fs.getUrls().getPath() + "/" + file.getFilename());
							}
						}
					}
				}
			}
		}finally{
			// Runs even when a delete throws, so the connection is closed while the exception
			// still propagates.
			fs.disConnect();
		}
	}
	/**
	 * Deletes one path and logs the store's return code at debug level; the code is not checked.
	 */
	private void del(Fs fs, String fp) throws Exception{
		int result=fs.del(fp);
		LoggerHelper.getLogger().debug(getClass(), "del [" + fp + "]--->" + result);
	}

	/**
	 * Empties the directory depth-first, recursing into subdirectories and deleting files, before
	 * fs.delDir removes the directory itself.
	 */
	private void delDir(Fs fs, String dir) throws Exception {
		List<F> files = fs.lsf(dir);
		for (F f : files) {
			if(f.getFileType() == F.FT.dir) {
				delDir(fs, dir + "/" + f.getFilename());
				continue;
			}
			del(fs, dir + "/" + f.getFilename());
		}
		int result = fs.delDir(dir);
		LoggerHelper.getLogger().debug(getClass(), "del dir[" + dir + "]---->" + result);
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getDir() {
		return dir;
	}
	public void setDir(String dir) {
		this.dir = dir;
	}
	public String getMname() {
		return mname;
	}
	public void setMname(String mname) {
		this.mname = mname;
	}
	public int getHtime() {
		return htime;
	}
	public void setHtime(int htime) {
		this.htime = htime;
	}
	public int getLeaveLimit() {
		return leaveLimit;
	}
	public void setLeaveLimit(int leaveLimit) {
		this.leaveLimit = leaveLimit;
	}
}
