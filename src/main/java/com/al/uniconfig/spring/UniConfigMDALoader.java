/*
 * Loads MDA XML files from the configured locations into properties keyed by domain, optional
 * module and constant name, after init has supplied the domain. When every location exists, it
 * loads them all. Unless OPEN_MDA_MONITOR is set to something other than Y, it also starts a timer
 * that every five seconds reparses just the changed files, adds them to PropertyHolder and passes
 * them to WriteConstantHelper.writeConstant. If a location is missing, product mode fails with
 * FileNotFoundException, and other modes log a warning and return empty properties. destroy
 * cancels the timer.
 */
package com.al.uniconfig.spring;

import com.al.common.context.PropertyHolder;
import com.al.common.spring.config.PropertiesLoader;
import com.al.common.utils.RunModeUtil;
import com.al.uniconfig.mda.Const;
import com.al.uniconfig.mda.MDA;
import com.al.uniconfig.mda.MdaUtil;
import com.al.uniconfig.util.WriteConstantHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

public class UniConfigMDALoader implements PropertiesLoader {

	private static Logger log = LoggerFactory
			.getLogger(UniConfigMDALoader.class);

	private Resource[] locations;

	private String domain = null;
	
	private int order = 1;
	
	/**
	 * Filled by isAllLocationExists and read by the timer thread.
	 */
	private List<MDAResource> mdaResources = null;
	
	private Timer timer = null;
	
	public void setLocation(Resource location) {
		this.locations = new Resource[] { location };
	}

	public void setLocations(Resource[] locations) {
		this.locations = locations;
	}

	public void init(Properties config) {
		
		domain = config.getProperty("uniconfig.domain");
		Assert.notNull(domain, "domain of UniConfigMDALoader must not be null!");
	}

	public Properties loadProperties() throws IOException {
		Properties props = new Properties();
		if(isAllLocationExists()){
			props = load(locations);
			
			String openMdaMonitor = (String) PropertyHolder.getProperties("OPEN_MDA_MONITOR");
			if(openMdaMonitor == null || "Y".equals(openMdaMonitor)){
				//MDA监控开关没关闭的情况,默认就是开启的
				timer = new Timer();
				// Delay 0 and period 5000 ms mean the first run is immediate. It still reports
				// only files changed since their MDAResource was built, because each one recorded
				// its timestamp then.
				timer.schedule(new TimerTask(){
					public void run(){
						if(mdaResources == null){
							return ;
						}
						List<Resource> modifyResources = null;
						for(MDAResource mdar : mdaResources){
							try {
								if(mdar.isModified()){ 
									if(modifyResources == null){
										modifyResources = new ArrayList<Resource>();
									}
									modifyResources.add(mdar.getResource());
								}
							} catch (IOException e) {
								log.error("monitor[" + mdar + "]", e);
							}
						}
						if(modifyResources != null && modifyResources.size() > 0){
							try {
								// Only the modified files are reparsed, so local holds just their
								// keys.
								Properties local = load(modifyResources.toArray(new Resource[modifyResources.size()]));
								//加入内容
								PropertyHolder.addProperties(local);
								
								//重新对类里面的所有属性进行赋值
								WriteConstantHelper.writeConstant(local);
							} catch (IOException e) {
								log.error("monitor [" + modifyResources	+ "]", e);
							}
						}
					}
				}, 0, 5000);
			}
		}else{
			log.debug("当前运行模式为{}",RunModeUtil.getMode());
			String notExistsLocation = getNotExistsLocations();
			if(RunModeUtil.isProduct()){
				throw new FileNotFoundException("无法与配置平台通信，且无法找到本地"+notExistsLocation+"文件。如果是开发环境可以设置JVM参数为：-DAL.RunMode=development");
			}else{
				log.warn("无法与配置平台通信，且无法找到本地"+notExistsLocation+"文件导入，目前使用常量类的初始值!!!!");
			}
			
		}
		return props;
	}

	private Properties load(Resource[] resources) throws IOException{
		Properties props = new Properties();
		for (Resource location : resources) {
			log.debug("从本地机器上获取到MDA配置文件为：{}",location);
			
			List<MDA> mdas = MdaUtil.xmlToMda(location.getURL().openStream());
			if (mdas == null){continue;}
			for (MDA mda : mdas) {
				String moduleName = mda.getModuleName();
				Set<Const> consts = mda.getConsts();
				for (Const c : consts) {
					try {
						StringBuffer key = new StringBuffer();
						key.append(domain).append(".");
						// Example: domain crm, module billing and constant MAX give
						// crm.billing.MAX. A null or blank module gives crm.MAX. A later
						// resource's constant replaces an earlier one with the same key.
						if (moduleName != null && moduleName.trim().length() > 0) {
							key.append(moduleName).append(".");
						}
						key.append(c.getName());
						// Properties rejects a null value, so a constant without a value throws
						// here and is logged and skipped without stopping the others.
						props.put(key.toString(), c.getValue());
					} catch (Exception e) {
						log.error("设置属性参数错误，key={}，value={}",c.getName(),c.getValue());
					}
				}
			}
		}
		return props;
	}
	
	private boolean isAllLocationExists() throws IOException{
		if (locations == null) {
			return false;
		}
		// Rebuilt on every call. It stops at the first missing location, leaving only the
		// resources checked before it.
		mdaResources = Collections.synchronizedList(new ArrayList<MDAResource>(locations.length));
		for(Resource loc : locations){
			if(!loc.exists()){
				return false;
			}
			MDAResource mdar = new MDAResource(loc);
			mdaResources.add(mdar);
		}
		return true;
	}

	private String getNotExistsLocations(){
		if (locations == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for(Resource loc : locations){
			if(!loc.exists()){
				sb.append(",");
				sb.append(loc.getFilename());
			}
		}
		// Drops the leading comma: missing a.xml and b.xml give a.xml,b.xml. With none missing,
		// the result is empty.
		if(sb.length() > 1){
			return sb.substring(1);
		}else{
			return sb.toString();
		}
	}
	
	public void setOrder(int order){
		this.order = order;
	}
	
	public int getOrder(){
		return order;
	}
	
	@Override
	public void destroy() {
		if(timer != null){
			timer.cancel();
		}
	}
}
