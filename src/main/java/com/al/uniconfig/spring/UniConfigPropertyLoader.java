/*
 * Pulls this domain's configuration from the configuration platform over an EventNotifyClient and
 * keeps it current. init reads settings and creates and starts the client unless one was injected.
 * It installs executors for configured event codes plus a RecvCfgModExecutor for pushed changes,
 * and registers the domain. loadProperties then makes a synchronous query, saving a reply to
 * localSavePath/domain.properties or falling back to that file when no reply comes. Finally it
 * adds executors so that each new session sends an asynchronous query whose reply is saved and
 * published to ObservablePropertyHolder. init must run before loadProperties, and
 * uniconfig.enabled set to false makes init return early and loadProperties return null.
 */
package com.al.uniconfig.spring;

import com.al.common.context.PropertyHolder;
import com.al.common.json.JsonConverter;
import com.al.common.spring.config.PropertiesLoader;
import com.al.uniconfig.notify.RecvCfgModExecutor;
import com.al.uniconfig.util.JsonUtil;
import com.al.uniconfig.util.ObservablePropertyHolder;
import com.al.uniconfig.util.SysPropertiesHelper;
import com.linkage.crm.csb.notifiy.Event;
import com.linkage.crm.csb.notifiy.EventNotifyClient;
import com.linkage.crm.csb.notifiy.EventNotifyClientHandler;
import com.linkage.crm.csb.notifiy.IeventExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.DefaultPropertiesPersister;
import org.springframework.util.PropertiesPersister;

/**
 * 去UniConfig拉公共配置属性。
 */
public class UniConfigPropertyLoader implements PropertiesLoader {

	private static Logger log = LoggerFactory
			.getLogger(UniConfigPropertyLoader.class);

	/** 查询配置的请求Code(同步/异步) */
	protected static final String SYN_REQ_CODE_OF_QRY_CFG  = "SYN_REQ_QRY_CFG";
	protected static final String REQ_CODE_OF_QRY_CFG  = "REQ_QRY_CFG";
	/** 查询配置的响应Code */
	protected static final String RES_CODE_OF_QRY_CFG = "RES_QRY_CFG";
	
	protected static final String EVENT_OF_UNI_CFG_MOD = "UniCfgMod";
	
	
	protected EventNotifyClient notifierClient = null;

	protected PropertiesPersister propPersister = new DefaultPropertiesPersister();

	private String domain = null;
	private String envType = null;
	private String modules = null;
	private String modulesWithDomainPrefix = null;
	
	/**
	 * Both are required by init, either from a setter or from constantclass.basepackage and
	 * constantclass.pattern; init fails if either is missing.
	 */
	String basePkg = null;
	String classPattern = null; 
	
	/** 本地保存目录,相对路径 */
	private String localSavePath = "uniconfig";  
	
	private int order = 10;
	/** 关闭时不从配置平台拉取属性 */
	private boolean uniCfgEnabled = true;
	
	public void init(Properties config) {
		if (config.getProperty("uniconfig.enabled") != null) {
			try {
				// parseBoolean does not throw; any value other than true, in any letter case,
				// disables loading.
				uniCfgEnabled = Boolean.parseBoolean(config.getProperty("uniconfig.enabled"));
			} catch (Exception e) {
				log.error("Invalid prop config[{}], value={}",
						"uniconfig.enabled",
						config.getProperty("uniconfig.enabled"));
			}
		}
		        
        if( !uniCfgEnabled){
        	return ;
        }
		// A value given through a setter takes precedence over the config property; the same holds
		// for envType, basePkg and classPattern.
		if (domain == null){
			domain = config.getProperty("uniconfig.domain");
		}
		Assert.notNull(domain, "domain of UniConfigPropertyLoader must not be null!");
		
		 if(envType == null)
	     {
			 envType = config.getProperty("uniconfig.envType");
	     }
	     

		if (basePkg == null)
			basePkg = config.getProperty("constantclass.basepackage");
		Assert.notNull(basePkg, "basePkg of UniConfigPropertyLoader must not be null!");
		if (classPattern == null)
			classPattern = config.getProperty("constantclass.pattern");
		Assert.notNull(classPattern, "classPattern of UniConfigPropertyLoader must not be null!");

		
		
		boolean isNotifierClientCreated = false;
		if(notifierClient == null){
			 String serverPort = config.getProperty("uniconfig.serverPorts");
			 Assert.notNull(serverPort, "uniconfig.serverPorts must not be null!");
			 
			// Each comma-separated entry becomes one list element, so two entries give a
			// two-server list for the client.
			String[] serverPorts = serverPort.split(",");
			List<String> serverPortList = Arrays.asList(serverPorts);
			
			 notifierClient = new EventNotifyClient(serverPortList);
			 
			 EventNotifyClientHandler handler = notifierClient.getEventnotifyclienthandler();
			 String eventExecsFromProp = config.getProperty("uniconfig.eventExecutors");
			 Map<String,IeventExecutor> eventExecsFromPropMap = resolveEventExecutors(eventExecsFromProp);
			 // Configured executors go in first, so the UniCfgMod mapping added below replaces any
			 // configured executor with that code.
			 handler.getEventExecutors().putAll(eventExecsFromPropMap);
			isNotifierClientCreated = true;
		}
		
		EventNotifyClientHandler handler = notifierClient.getEventnotifyclienthandler();
		RecvCfgModExecutor cfgModExecutor = new RecvCfgModExecutor();
		// The push handler merges into the same file that handlePropertiesFromUniConfig overwrites
		// and loadPropertiesFromLocalFile reads.
		cfgModExecutor.setLocalPropFile(getLocalPropPath());
		handler.getEventExecutors().put(EVENT_OF_UNI_CFG_MOD, cfgModExecutor);	
		
		Map<String,String> registerInfo = new HashMap<String, String>();
		if(envType != null){registerInfo.put("envType", envType);}
		registerInfo.put("domain", domain);
		registerInfo.put("clientSysCode", domain);
		if(modules != null){registerInfo.put("modules", modules);}
		if(modulesWithDomainPrefix != null) {registerInfo.put("modulesWithDomainPrefix", modulesWithDomainPrefix);}
		
		try{
			// A client built here still needs its register info and a start call. An injected
			// client is not started here and only has register called. Connection failures are
			// only logged, so init still completes.
			if(isNotifierClientCreated){
				notifierClient.addRegisterInfo(registerInfo);
				notifierClient.start();
			}else{
				notifierClient.register(registerInfo);
			}
		}catch(Exception e){
			log.error("连接配置平台出错.", e);
		}
	}
	
	private String getLocalPropPath(){
		// Example: with the default save path and domain crm, this gives uniconfig/crm.properties
		// on Unix, relative to the working directory.
		return localSavePath + File.separator + domain + ".properties";
	}
	
	/**
	 * Expects code=class pairs separated by commas. Each class is created through its no-arg
	 * constructor and must implement IeventExecutor; otherwise init aborts with
	 * IllegalArgumentException. A null string yields an empty map.
	 */
	private Map<String, IeventExecutor> resolveEventExecutors(String eventExecutorsStr){
		Map<String, IeventExecutor> eventExecutorMap = new HashMap<String, IeventExecutor>();
        if(eventExecutorsStr == null){
        	return eventExecutorMap;
        }
        String[] eventExecutorArr = eventExecutorsStr.split(",");
        for(String eventCodeExecClass: eventExecutorArr)
        {
            String[] arrEventCodeExecClass = eventCodeExecClass.split("=");
            try{
            	eventExecutorMap.put(arrEventCodeExecClass[0], (IeventExecutor)Class.forName(arrEventCodeExecClass[1]).newInstance());
            }catch(Exception e){
            	throw  new IllegalArgumentException("Invalid event executor class:" + arrEventCodeExecClass[1]);
            }
        }
        return eventExecutorMap;
	}
	
	public Properties loadProperties() throws IOException {

        if(!uniCfgEnabled)
        {
        	return null;
        }
		//配置平台无返回数据时从本地文件获取
		Properties props = null;
		// A null reply sets LOAD_FROM_UNICFG_SUCCESS to false and uses the last saved file, which
		// yields empty properties if none exists.
		try{
			String json = loadPropertiesFromUniConfig();
			log.debug("load from unicfg:{}",json);
			if(json == null){
				PropertyHolder.setProperties("LOAD_FROM_UNICFG_SUCCESS", false);
				props = loadPropertiesFromLocalFile();
			}else{
				PropertyHolder.setProperties("LOAD_FROM_UNICFG_SUCCESS", true);
				props = handlePropertiesFromUniConfig(json);
			}
		}finally{
			notifierClient.addEventExecutor(EventNotifyClientHandler.EVENT_ON_SESSION_CREATED, new SendQryCfgExecutor());
	        notifierClient.addEventExecutor(RES_CODE_OF_QRY_CFG, new RecvQryCfgExecutor());
		}
		return props;
	}
	
	public Properties handlePropertiesFromUniConfig(String json)
			throws IOException {
		Properties prop = resolvePropertiesFromJson(json);
		
		// The file is replaced, not merged, so it holds exactly the last full reply; pushed
		// changes are merged into it afterwards by RecvCfgModExecutor.
		storePropertiesToLocalFile(prop);
		return prop;
	}

	/**
	 * 向统一配置平台发送查询命令
	 * 
	 * @return JSON String数据包括所属域的域级别配置属性和所配置模块的模块级别属性
	 */
	public String loadPropertiesFromUniConfig() throws IOException {
		
		long beginTime = System.currentTimeMillis();
		
        Event event = buildQryCfgEvent(true);
        
        // A null reply is treated as the platform being unreachable and makes the caller use the
        // local file.
        Event recvEvent = notifierClient.sendAndRecv(event);
        if(recvEvent == null){
        	log.error("Can't get properties from UniConfig!!! Pls Check connection config!");
        	return null;
        }
        
        // Integer division truncates, so 2500 ms logs 2 seconds.
        log.info("Cost {} seconds in loadPropertiesFromUniConfig!", (System.currentTimeMillis()-beginTime)/1000);
        return recvEvent.getEventContent();
	}
	
	private Event buildQryCfgEvent(boolean isSyn) throws IOException{
		
		JsonConverter jsonTool = JsonConverter.buildNormalConverter();

		Map<String, String> qryParam = new HashMap<String, String>();
		if(envType != null){qryParam.put("envType", envType);}
		qryParam.put("domain", domain);
		if(modules != null){qryParam.put("modules", modules);}
		if(modulesWithDomainPrefix != null) {qryParam.put("modulesWithDomainPrefix", modulesWithDomainPrefix);}

		Event event = new Event();
		// The startup query uses the synchronous code and SendQryCfgExecutor the asynchronous one.
		// Absent optional fields are left out of the JSON.
		if(isSyn){
			event.setEventCode(SYN_REQ_CODE_OF_QRY_CFG);
		}else{
			event.setEventCode(REQ_CODE_OF_QRY_CFG);
		}
		event.setEventContent(jsonTool.toJson(qryParam));
		return event;
	}
	
	private void storePropertiesToLocalFile(Properties prop)
			throws IOException {
		File localPath = new File(localSavePath);
		// mkdir creates only the last path element, so the parent of localSavePath must already
		// exist.
		if(!localPath.exists()){
			localPath.mkdir();
		}
		String localFile = getLocalPropPath();
		
		try (OutputStreamWriter writer = new OutputStreamWriter(
				new FileOutputStream(localFile), "UTF-8")) {
			propPersister.store(prop, writer, "");
		}
	}
	
	private Properties loadPropertiesFromLocalFile()
			throws IOException {
		String localFile = getLocalPropPath();
		Properties localProp = new Properties();
		InputStream is = null;
		// Any failure, including a missing file, is logged, and an empty or partly filled
		// Properties is returned.
		try{
			is = new FileInputStream(localFile);
			propPersister.load(localProp, new InputStreamReader(is, "UTF-8"));	
		}catch (Exception e) {
			log.error("Can't find local Persistence properity file {}",localFile, e);
		}finally{
			if(is != null) is.close();
		}
		
		return localProp;
	}

	private Properties resolvePropertiesFromJson(String json)
			throws IllegalArgumentException {

		Properties prop = new Properties();
		// A JSON null gives no list and therefore empty properties. Any error, including a null
		// VALUE that Properties rejects, becomes IllegalArgumentException.
		try {
			List<Map<String, String>> cfgList = JsonUtil
					.getJsonConverter()
					.getMapper()
					.readValue(json,
							new TypeReference<List<Map<String, String>>>() {
							});
			if (cfgList != null) {
				for (Map<String, String> oneCfg : cfgList) {
					String propKey = SysPropertiesHelper.buildPropKeyStr(oneCfg);
					String propValue = oneCfg.get("VALUE");
					prop.put(propKey, propValue);
				}
			}
			return prop;
		} catch (Exception e) {
			throw new IllegalArgumentException("json[" + json
					+ "] is invalid JSON string!");
		}
	}



	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getModules() {
		return modules;
	}

	public void setModules(String modules) {
		this.modules = modules;
	}
	
	public void setModulesWithDomainPrefix(String modulesWithDomainPrefix) {
		this.modulesWithDomainPrefix = modulesWithDomainPrefix;
	}

	public String getModulesWithDomainPrefix() {
		return modulesWithDomainPrefix;
	}

	public void setLocalSavePath(String localSavePath) {
		this.localSavePath = localSavePath;
	}

	public String getLocalSavePath() {
		return localSavePath;
	}

	public String getBasePkg() {
		return basePkg;
	}

	public void setBasePkg(String basePkg) {
		this.basePkg = basePkg;
	}

	public String getClassPattern() {
		return classPattern;
	}

	public void setClassPattern(String classPattern) {
		this.classPattern = classPattern;
	}

	/**
	 * Does nothing when no client was injected or created.
	 */
	public void stop() {
		if (notifierClient != null) {
			notifierClient.stop();
		}
	}	

	public void destroy() {
		stop();
	}
	
	/**
	 * Registered for EVENT_ON_SESSION_CREATED. It sends an asynchronous query whose answer arrives
	 * under RES_QRY_CFG and reaches RecvQryCfgExecutor.
	 */
	protected class SendQryCfgExecutor implements IeventExecutor{

		public Event execute(Event event) {
			Event qryCfgEvent = null;
			try {
				qryCfgEvent = buildQryCfgEvent(false);
			} catch (IOException e) {
				log.error("构造查询请求时出错：", e);
				return null;
			}
			
			notifierClient.sendEvent(qryCfgEvent);
			return null;
		}
	}
	
	/**
	 * Saves each RES_QRY_CFG reply to the local file and publishes it to ObservablePropertyHolder.
	 * A null body is ignored, and errors are only logged.
	 */
	protected class RecvQryCfgExecutor implements IeventExecutor{
		public Event execute(Event event) {
			try{
				String json = event.getEventContent();
				if(json != null){
					Properties prop = handlePropertiesFromUniConfig(json);
					ObservablePropertyHolder.addProperties(prop);
				}
			}catch(Exception e){
				log.error("从统一配置平台加载属性数据时出错.", e);
				//不能抛出异常
			}
			return null;
		}
	}

	public void setNotifierClient(EventNotifyClient notifierClient) {
		this.notifierClient = notifierClient;
	}

	public void setOrder(int order){
		this.order = order;
	}
	
	public int getOrder(){
		return order;
	}

	public void setEnvType(String envType) {
		this.envType = envType;
	}

	public String getEnvType() {
		return envType;
	}
	
	
}
