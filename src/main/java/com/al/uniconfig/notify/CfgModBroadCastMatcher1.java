/*
 * Matches a broadcast config-change event row by row against one client. It keeps rows whose
 * domain/module path fits the client's registered domain and modules, and whose optional "target"
 * session list contains the client's sessionId. Only the kept rows are re-serialized as JSON under
 * the original event code. A parse failure, no kept rows or a serialization failure each give a
 * not-matched result without an event.
 */
package com.al.uniconfig.notify;

import com.al.uniconfig.Constants;
import com.al.uniconfig.util.JsonUtil;
import com.linkage.crm.csb.notifiy.BroadEvent;
import com.linkage.crm.csb.notifiy.Event;
import com.linkage.crm.csb.notifiy.IMatcher;
import com.linkage.crm.csb.notifiy.MatchResult;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfgModBroadCastMatcher1 implements IMatcher {
    /**
     * A row's "target" field lists session ids joined by "&", e.g. "s1&s2". split takes a regex,
     * and "&" has no special meaning there.
     */
    public static final String TARGET_SPLIT_REG = "&";
    public static final String TARGET_KEY = "target";
    public static final String SESSION_ID_KEY = "sessionId";

    private static Logger log = LoggerFactory.getLogger(CfgModBroadCastMatcher1.class);

    @Override
    public MatchResult isMatch(BroadEvent event, Map<String, String> registerInfo) {
        MatchResult mr = new MatchResult();
        
        List<Map<String, String>> modCfgList = null;

        try {
            modCfgList = JsonUtil.getJsonConverter().getMapper()
                    .readValue(event.getEventContent(), new TypeReference<List<Map<String, String>>>() {
                    });
        } catch (Exception e) {
            log.error("无法将json串[{}]转换成List<Map<String,String>> .", event.getEventContent(), e);
            mr.setMatch(false);
            
            return mr;
        }

        if (modCfgList != null) {
            // Conditions are built once per event and reused for every row.
            List<String> condList = buildMatchCondition(registerInfo);
            List<Map<String, String>> matchCfgList = new LinkedList<Map<String, String>>();
            String sessionId = registerInfo.get(SESSION_ID_KEY);

            for (Map<String, String> row : modCfgList) {
                if (isRowMatch(row, condList, registerInfo.get(Constants.KEY_DOMAIN), sessionId)) {
                    matchCfgList.add(row);
                }
            }

            // The outgoing content holds only the matching rows, so each client receives its own
            // subset of the broadcast.
            if (matchCfgList.size() > 0) {
                mr.setMatch(true);

                Event e = new Event();
                e.setEventCode(event.getEventCode());
                try {
                    e.setEventContent(JsonUtil.getJsonConverter().toJson(matchCfgList));
                } catch (IOException ex) {
                    log.error("无法将matchCfgList转成json串[{}]", matchCfgList, ex);
                    mr.setMatch(false);

                    return mr;
                }
                mr.setEvent(e);
            } else {
                mr.setMatch(false);
            }
        }

        // Logging happens only when an event was produced, that is, on a match.
        if (mr.getEvent() != null && registerInfo != null) {
            log.info("Broadcast event[{}] to target[{}]", mr.getEvent().toString(), registerInfo.toString());

        }

        return mr;
    }

    /**
     * Builds the prefixes that row paths are tested against. Each non-blank module becomes
     * "domain.module", the bare domain is used only when there is no modules value, and
     * modulesWithDomainPrefix entries are taken as given. For example "crm" with "a,b" gives
     * ["crm.a", "crm.b"].
     */
    private List<String> buildMatchCondition(Map<String, String> registerInfo) {
        List<String> matchCond = new LinkedList<String>();
        String domain = registerInfo.get(Constants.KEY_DOMAIN);
        String modules = registerInfo.get(Constants.KEY_MODULES);
        String modulesWithDomainPrefix = registerInfo.get(Constants.KEY_MODULES_WITH_DOMAIN_PREFIX);

        if (modules != null) {
            String[] modArr = modules.split(",");
            for (String mod : modArr) {
                if (!"".equals(mod.trim())) {
                    matchCond.add(domain + Constants.SEPARATOR_IN_PROPERTY_KEY + mod.trim());
                }
            }
        } else {
            matchCond.add(domain);
        }

        if (modulesWithDomainPrefix != null) {
            String[] modwithDPArr = modulesWithDomainPrefix.split(",");
            for (String modWithDP : modwithDPArr) {
                if (!"".equals(modWithDP.trim())) {
                    matchCond.add(modWithDP.trim());
                }
            }
        }

        return matchCond;
    }

    /**
     * A row without a "target" field matches on its path alone; with one, the sessionId must equal
     * one of the listed ids. For example row {DOMAIN:crm, KEY:x, target:"s1&s2"} for a client in
     * domain crm with session s2 matches in the domain-only branch. With session s3 it goes on to
     * the prefix loop, which applies the same session check and also rejects it.
     */
    private boolean isRowMatch(Map<String, String> row, List<String> matchCond, String matchDomain,
            String sessionId) {
        // 用于条件匹配的key规则为:domain[.module[.subModule ...]].key
        // 当两个字段值有值且只有这两个字段有值时，不需要判定是否匹配(一定匹配上)
        String rowMod = row.get(Constants.PROP_DOMAIN);
        String[] targets = null;
        if (row.containsKey(TARGET_KEY)) {
            targets = row.get(TARGET_KEY).split(TARGET_SPLIT_REG);
        }
        log.info("sessionId={} and targets={}",sessionId, targets);
        
        if (row.get(Constants.PROP_MODULE) != null) {
            rowMod = rowMod + Constants.SEPARATOR_IN_PROPERTY_KEY + row.get(Constants.PROP_MODULE);
        } else {// 只有domain有值
            if (matchDomain.equals(row.get(Constants.PROP_DOMAIN))) {
                if (targets == null) {
                    return true;
                } else {
                    for (int i = 0; i < targets.length; i++) {
                        if (sessionId.equals(targets[i])) {
                            return true;
                        }
                    }
                }
            }
        }
        // The path is DOMAIN[.MODULE].KEY, for example "crm.a.timeout". Testing against the
        // condition plus "." keeps condition "crm.a" from matching path "crm.ab.x".
        rowMod = rowMod + Constants.SEPARATOR_IN_PROPERTY_KEY + row.get(Constants.PROP_KEY);

        for (String cond : matchCond) {
            if (rowMod.startsWith(cond + Constants.SEPARATOR_IN_PROPERTY_KEY)) {
                if (targets == null) {
                    return true;
                } else {
                    for (int i = 0; i < targets.length; i++) {
                        if (sessionId.equals(targets[i])) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

}
