/*
 * Decides whether a broadcast config-change event goes to one registered client. isMatch parses
 * the event content as a JSON list of row maps and then matches on the event target.
 * "domain=ENV::DOMAIN" addresses an env type and domain, "sessid=A_B" addresses sessions, and with
 * no target the first row's DOMAIN and ENV_TYPE are compared with the client's registration. A
 * match forwards the event code and the original content unchanged.
 */
package com.al.uniconfig.notify;

import com.al.uniconfig.Constants;
import com.al.uniconfig.util.JsonUtil;
import com.linkage.crm.csb.notifiy.BroadEvent;
import com.linkage.crm.csb.notifiy.Event;
import com.linkage.crm.csb.notifiy.IMatcher;
import com.linkage.crm.csb.notifiy.MatchResult;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfgModBroadCastMatcher implements IMatcher{
    private static Logger log = LoggerFactory.getLogger(CfgModBroadCastMatcher.class);
    
    public MatchResult isMatch(BroadEvent event, Map<String, String> registerInfo) {
        List<Map<String,String>> modCfgList = null;
        
        try {
            // The TypeReference keeps the generic type, so rows come back as
            // List<Map<String,String>>. Any parse failure becomes a not-matched result instead of
            // an exception.
            modCfgList = JsonUtil.getJsonConverter().getMapper().
                readValue(event.getEventContent(), 
                        new TypeReference<List<Map<String,String>>>(){});
        } catch (Exception e) {
            log.error("无法将json串[{}]转换成List<Map<String,String>> .",event.getEventContent(), e);
            
            return buildNotMatchedResult();
        }
        if(modCfgList != null ){
            String domain     = registerInfo.get(Constants.KEY_DOMAIN);
            String envType    = registerInfo.get(Constants.KEY_ENV_TYPE);
            
            
        	log.debug("domain:" + domain);
        	log.debug("envType:" + envType);
        	log.debug("target:" + event.getTarget());
        	
        	if (event.getTarget() != null ){
        		try{
	        		// The target has the form key=value. For example "domain=prod::crm" splits
	        		// into "domain" and "prod::crm", which then gives env type "prod" and domain
	        		// "crm", each compared with the registration ignoring case. A target without
	        		// "=" or "::" throws an index exception, which the catch below turns into
	        		// not-matched.
	        		String[] targetKeyValue = event.getTarget().split("=");
	        		if ("domain".equals(targetKeyValue[0])){
	        			String[] env_syscode = targetKeyValue[1].split("::");
	        			if (envType != null && envType.equalsIgnoreCase(env_syscode[0]) && 
	                            domain != null  && domain.equalsIgnoreCase(env_syscode[1])){
	        				return buildMatchedResult(event);
	        			}
	        		}//区域广播
        			else if ("sessid".equals(targetKeyValue[0])){
	        			// "sessid=s1_s2" matches a client registered with sessionId "s1" or "s2".
	        			// A target key other than domain or sessid falls through to not-matched.
	        			String[] sessids = targetKeyValue[1].split("_");
	        			String currSessId = registerInfo.get("sessionId");
	        			
	        			for(String sid:sessids){
	        				if (currSessId.equals(sid)) return buildMatchedResult(event);
	        			}
	        		}//指定会话广播
	        	}catch(Exception e){
        			log.error("根据target匹配时出错！", event.getTarget(), e);
        			return buildNotMatchedResult();
        		}
        	}else if(!modCfgList.isEmpty()){//没有目标，则广播到各业务域的所有客户端
        		// Only the first row's DOMAIN and ENV_TYPE decide; the other rows are not
        		// inspected.
        		String domainInRow = modCfgList.get(0).get("DOMAIN");
				String envTypeInRow = modCfgList.get(0).get("ENV_TYPE");
				log.debug("domainInRow:" + domainInRow);
            	log.debug("envTypeInRow:" + envTypeInRow);
        		// Domains compare ignoring case. The env type matches when the two are equal
        		// ignoring case or when both are null.
        		if (domainInRow != null && 
            			domainInRow.equalsIgnoreCase(domain) && 
            			((envTypeInRow != null && envTypeInRow.equalsIgnoreCase(envType)) ||
            				(envTypeInRow == null && envType == null))){
        			return buildMatchedResult(event);
        		}
        	}
        }
        
        return buildNotMatchedResult();
    }
    /**
     * The new Event carries only the code and the full original content, so the client receives
     * every row, not a filtered subset.
     */
    private MatchResult buildMatchedResult(BroadEvent event){
    	MatchResult mr = new MatchResult();
        mr.setMatch(true);
            
        Event e = new Event();
        e.setEventCode(event.getEventCode());
        e.setEventContent(event.getEventContent());
        mr.setEvent(e);
    	
        log.info("Broadcast event[{}] to target[{}]",
                mr.getEvent().toString(), event.getTarget());
        return mr;
    }
    private MatchResult buildNotMatchedResult(){
    	MatchResult mr = new MatchResult();
        mr.setMatch(false);
        
    	return mr;
    }
    
    /**
     * Each non-blank entry of the comma-separated modules becomes "domain.module", and the bare
     * domain is used only when no modules value exists. Non-blank modulesWithDomainPrefix entries
     * are added as they stand. For example domain "crm" with modules "a, b" gives ["crm.a",
     * "crm.b"].
     */
    private List<String> buildMatchCondition(Map<String, String> registerInfo){
        List<String> matchCond = new LinkedList<String>();
        String  domain = registerInfo.get(Constants.KEY_DOMAIN);
        String  modules = registerInfo.get(Constants.KEY_MODULES);
        String  modulesWithDomainPrefix = registerInfo.get(Constants.KEY_MODULES_WITH_DOMAIN_PREFIX);
        
        if(modules != null){
            String[] modArr = modules.split(",");
            for(String mod : modArr){
                if(!"".equals(mod.trim())){
                    matchCond.add(domain+Constants.SEPARATOR_IN_PROPERTY_KEY+mod.trim());
                }
            }
        }else{
            matchCond.add(domain);
        }
        
        if(modulesWithDomainPrefix != null){
            String[] modwithDPArr = modulesWithDomainPrefix.split(",");
            for(String modWithDP : modwithDPArr){
                if(!"".equals(modWithDP.trim())){
                    matchCond.add(modWithDP.trim());
                }
            }
        }
        
        return matchCond;
    }
    
    /**
     * A row's path is DOMAIN[.MODULE].KEY, and it matches when it starts with a condition plus
     * ".". For example a row crm/a/timeout gives "crm.a.timeout", matched by "crm.a". A row
     * without MODULE whose DOMAIN equals matchDomain matches outright.
     */
    private boolean isRowMatch(Map<String,String> row, List<String> matchCond,
                                String matchDomain){
        //用于条件匹配的key规则为:domain[.module[.subModule ...]].key
        //当两个字段值有值且只有这两个字段有值时，不需要判定是否匹配(一定匹配上)
        String rowMod = row.get(Constants.PROP_DOMAIN);
        if(row.get(Constants.PROP_MODULE) != null){
            rowMod = rowMod+Constants.SEPARATOR_IN_PROPERTY_KEY+row.get(Constants.PROP_MODULE);
        }else{//只有domain有值
            if(matchDomain.equals(row.get(Constants.PROP_DOMAIN))){
                return true;
            }
        }
        rowMod=rowMod+Constants.SEPARATOR_IN_PROPERTY_KEY+row.get(Constants.PROP_KEY);
        
        for(String cond:matchCond){
            if(rowMod.startsWith(cond+Constants.SEPARATOR_IN_PROPERTY_KEY)){
                return true;
            }
        }

        return false;
    }
}
