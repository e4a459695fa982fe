/*
 * Handles pushed configuration-change events. The event body is a JSON array of objects with
 * DOMAIN, optional MODULE, KEY and VALUE. It becomes a Properties set that is first published to
 * ObservablePropertyHolder and then merged into a local properties file. Any exception on the way
 * is logged rather than thrown, and execute always returns null, so no reply event is produced.
 */
package com.al.uniconfig.notify;

import com.al.uniconfig.util.JsonUtil;
import com.al.uniconfig.util.ObservablePropertyHolder;
import com.linkage.crm.csb.notifiy.Event;
import com.linkage.crm.csb.notifiy.IeventExecutor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.DefaultPropertiesPersister;
import org.springframework.util.PropertiesPersister;

public class RecvCfgModExecutor implements IeventExecutor {

	private static Logger log = LoggerFactory
			.getLogger(RecvCfgModExecutor.class);

	protected PropertiesPersister propPersister = new DefaultPropertiesPersister();

	/**
	 * Path of the file merged into on each event. It must be set, and the file must already exist,
	 * because saving reads it before writing.
	 */
	private String localPropFile = null;
	

	public Event execute(Event event) {
		try {
			log.debug("++++++++++  RecvCfgModExecutor recv event:"
					+ event.toString());
			List<Map<String, String>> cfgList = JsonUtil.getJsonConverter()
					.getMapper()
					.readValue(event.getEventContent(),
							new TypeReference<List<Map<String, String>>>() {
							});
			if (cfgList != null) {
				Properties recvProp = resolvePropFromJson(cfgList);
				// Memory is updated before the file is written, so a failed save still leaves the
				// new values published but not persisted.
				ObservablePropertyHolder.addProperties(recvProp);
				savePropertiesToLocalFile(recvProp);
			}
		} catch (Exception e) {
			log.error("json[{}] is invalid JSON string!",
					event.getEventContent(), e);
		}
		return null;
	}

	private Properties resolvePropFromJson(List<Map<String, String>> cfgList){
		Properties recvProp = new Properties();
		for (Map<String, String> oneCfg : cfgList) {
			String propKey = buildPropKeyStr(oneCfg);
			String propValue = oneCfg.get("VALUE");
			recvProp.setProperty(propKey, propValue);
		}
		return recvProp;
	}
	
	private String buildPropKeyStr(Map<String, String> oneCfg) {
		StringBuilder sb = new StringBuilder();
		// Example: DOMAIN crm, MODULE order and KEY timeout give crm.order.timeout. A null or
		// empty MODULE gives crm.timeout.
		sb.append(oneCfg.get("DOMAIN") + ".");
		if (oneCfg.get("MODULE") != null
				&& !"".equals(oneCfg.get("MODULE"))) {
			sb.append(oneCfg.get("MODULE") + ".");
		}
		sb.append(oneCfg.get("KEY"));
		return sb.toString();
	}
	
	private void savePropertiesToLocalFile(Properties recvProp)
			throws IOException, UnsupportedEncodingException,
			FileNotFoundException {
		Properties localProp = new Properties();
		try (InputStreamReader reader = new InputStreamReader(
				new FileInputStream(localPropFile), "UTF-8")) {
			propPersister.load(localProp, reader);
		}
		// Received values overwrite same-named entries from the file, while keys present only in
		// the file are kept, so the file keeps every key ever pushed.
		CollectionUtils.mergePropertiesIntoMap(recvProp, localProp);
		try (OutputStreamWriter writer = new OutputStreamWriter(
				new FileOutputStream(localPropFile), "UTF-8")) {
			propPersister.store(localProp, writer, "");
		}
	}
	
	public void setLocalPropFile(String localPropFile) {
		this.localPropFile = localPropFile;
	}

	public String getLocalPropFile() {
		return localPropFile;
	}

	
}
