/*
 * Answers a config query event. It reads a JSON map of domain, envType, modules and
 * modulesWithDomainPrefix, builds a SQL string from it and runs it through the injected
 * JdbcTemplate. Text properties are then fetched with a second query that reads CLOBs through the
 * LobHandler and are merged into the rows. The reply code depends on whether the request code
 * starts with "SYN_REQ", and the reply content is either the JSON row list or an error message.
 * setJdbcTemplate and setLobHandler must be called before execute.
 */
package com.al.uniconfig.notify;

import com.al.uniconfig.Constants;
import com.al.uniconfig.util.JsonUtil;
import com.al.uniconfig.util.SysPropertiesHelper;
import com.linkage.crm.csb.notifiy.Event;
import com.linkage.crm.csb.notifiy.IeventExecutor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.lob.LobHandler;

public class QryCfgExecutor implements IeventExecutor{
    private static Logger log = LoggerFactory.getLogger(QryCfgExecutor.class);
    private static final String SYN_RETURN_CODE_OF_QRY_CFG = "SYN_RES_QRY_CFG";
    private static final String RETURN_CODE_OF_QRY_CFG = "RES_QRY_CFG";
    private static final String COND_PLACEHOLDER_FOR_QRY_TEXT = "#TEXT_ID#";
    /**
     * The base query is built once in the constructor and only copied into a new builder by
     * buildQrySql, so it is never changed. Every filter appended later starts with " and", which
     * relies on the where clause already present here.
     */
    private StringBuilder select = new StringBuilder(); 
    private StringBuilder txtSelect = new StringBuilder();
    
    private JdbcTemplate jdbcTemplate   = null;
    private LobHandler lobHandler       = null;
    
    
    public QryCfgExecutor(){
        // The Oracle (+) outer join on the scope table keeps properties without a scope; their
        // module column is null.
        select.append("select spd.name domain, sps.name module, sp.prop_key key, sp.prop_value value, spt.name env_type ")
              .append(" from sys_properties sp, sys_prop_scope sps, sys_prop_domain spd, sys_prop_type spt ")
              .append(" where sp.sys_prop_domain_cd = spd.sys_prop_domain_cd ")
              .append(" and   sp.sys_prop_type_cd = spt.sys_prop_type_cd ")
              .append(" and   sp.sys_prop_scope_cd = sps.sys_prop_scope_cd(+) ");
        
        // The #TEXT_ID# placeholder is replaced by the id list in qryTextProp.
        txtSelect.append("select SYS_PROP_TEXT_CD, prop_text from sys_prop_text")
                 .append(" where SYS_PROP_TEXT_CD in ( ").append(COND_PLACEHOLDER_FOR_QRY_TEXT)
                 .append(" )");
    }
        
    @Override
    public Event execute(Event event) {
        Event returnEvent = new Event();
        
        // A request code beginning with SYN_REQ gets SYN_RES_QRY_CFG, and every other code gets
        // RES_QRY_CFG. Error replies use the same codes, so only the content tells success from
        // failure.
        if(event.getEventCode().startsWith("SYN_REQ")){
            returnEvent.setEventCode(SYN_RETURN_CODE_OF_QRY_CFG);
        }
        else{
            returnEvent.setEventCode(RETURN_CODE_OF_QRY_CFG);
        }
        
        Map<String,String> qryParam = null;
        try {
            // The cast is unchecked. A non-string value would fail later, when buildQrySql calls
            // trim, and would come back through the error reply below.
            qryParam = (Map<String,String>)JsonUtil.getJsonConverter().toBean(
                    event.getEventContent(), Map.class);
        } catch (Exception e) {
            log.error("无法将接收到的json串[{}]转换成Map.", event.getEventContent(), e);
            returnEvent.setEventContent("The qryParam["+event.getEventContent()+"] is invalid!");
            
            return returnEvent;
        }
        
        String sql = null;
        
        try {
            sql = buildQrySql(qryParam);
            List<Map<String,Object>> qryRes = jdbcTemplate.queryForList(sql);
            // Only when a text-property condition is returned are the text values fetched and
            // merged into the rows by reBuildPropList.
            String qryTextCond = SysPropertiesHelper.getTextPropQryCond(qryRes);
            if(qryTextCond != null){
                List<Map<String,Object>> txtPropValueList = qryTextProp(qryTextCond);
                SysPropertiesHelper.reBuildPropList(qryRes, txtPropValueList);
            }
            
            returnEvent.setEventContent(JsonUtil.getJsonConverter().toJson(qryRes));
            
            return returnEvent;
        } catch (Exception e) {
            log.error("执行SQL[{}]时出错!", sql, e);
            returnEvent.setEventContent("Can't execute sql of querying cfg!"+e.getMessage());
            
            return returnEvent;
        } 
    }
    
    private String buildQrySql(Map<String,String> qryParam){
        StringBuilder sql = new StringBuilder();
        // The base select is emitted only when at least one of envType, domain or modules is
        // non-blank; otherwise the first part stays empty.
        if((qryParam.get(Constants.KEY_ENV_TYPE) != null && !"".equals(qryParam.get(Constants.KEY_ENV_TYPE).trim())) ||
                (qryParam.get(Constants.KEY_DOMAIN)   != null && !"".equals(qryParam.get(Constants.KEY_DOMAIN).trim())) ||
                qryParam.get(Constants.KEY_MODULES)  != null && !"".equals(qryParam.get(Constants.KEY_MODULES).trim())){
            sql.append(select);
        }
        
        if(qryParam.get(Constants.KEY_DOMAIN)  != null && !"".equals(qryParam.get(Constants.KEY_DOMAIN).trim())){
            sql.append(" and spd.name = '"+escapeSql(qryParam.get(Constants.KEY_DOMAIN))+"'");
        }
        if(qryParam.get(Constants.KEY_ENV_TYPE)  != null && !"".equals(qryParam.get(Constants.KEY_ENV_TYPE).trim())){
            sql.append(" and spt.name = '"+escapeSql(qryParam.get(Constants.KEY_ENV_TYPE))+"'");
        }else if(sql.length() > 0){
            sql.append(" and sp.sys_prop_type_cd = 0 ");//未指定envType时只查sys_prop_type_cd为0的参数
        }
        if(qryParam.get(Constants.KEY_MODULES)  != null && !"".equals(qryParam.get(Constants.KEY_MODULES).trim())){
            // For example modules "a,b" gives " and ( sps.name in ('a','b' )  or
            // sp.sys_prop_scope_cd is null  ) ". The parentheses keep the OR from escaping the
            // other filters. Entries are not trimmed, so "a, b" searches for ' b'.
            sql.append(" and ( sps.name in (");         
            
            String[] modules = qryParam.get(Constants.KEY_MODULES).split(",");
            for(int i=0; i<modules.length; i++){
                if(i == 0){
                    sql.append("'"+escapeSql(modules[i])+"'");
                }else{
                    sql.append(",'"+escapeSql(modules[i])+"'");
                }
            }
            sql.append(" ) ");
            //同时返回module为空的参数
            sql.append(" or sp.sys_prop_scope_cd is null ");
            sql.append(" ) ");
        }
        
        // This part is a second select joined by union, which also drops duplicate rows, and it
        // carries no envType filter. Each entry is split at its first '.', so "crm.order" gives
        // domain "crm" and module "order". An entry without '.' makes substring throw, which
        // execute reports as an error reply.
        if(qryParam.get(Constants.KEY_MODULES_WITH_DOMAIN_PREFIX)  != null){
            if(sql.length() > 0){
                sql.append(" union ");
            }
            sql.append(select);
            sql.append(" and  ( ");
            String[] modulesWithDomainPrefix = qryParam.get(Constants.KEY_MODULES_WITH_DOMAIN_PREFIX).split(",");
            for(int i=0; i<modulesWithDomainPrefix.length; i++){
                int idx = modulesWithDomainPrefix[i].indexOf('.');
                String d = escapeSql(modulesWithDomainPrefix[i].substring(0,idx));
                String m = escapeSql(modulesWithDomainPrefix[i].substring(idx+1));
                if(i == 0){
                    sql.append(" ( spd.name = '"+d+"' and sps.name = '"+m+"' ) ");
                }else{
                    sql.append(" or ( spd.name = '"+d+"' and sps.name = '"+m+"' ) ");
                }
            }
            sql.append(" )");
        }
        
        return sql.toString();
    }
    
    //转义SQL字符串常量中的单引号
    private static String escapeSql(String value){
        // Doubling quotes keeps a value such as it's a valid literal: 'it''s'.
        return value.replace("'", "''");
    }
    
    private List<Map<String,Object>> qryTextProp(String condition){
        // replaceFirst treats the placeholder as a regex and the condition as replacement text, in
        // which '$' and '\' have special meaning.
        String sql = txtSelect.toString().replaceFirst(COND_PLACEHOLDER_FOR_QRY_TEXT, condition);
        List<Map<String,Object>> res = jdbcTemplate.query(sql, 
                new RowMapper<Map<String,Object>>(){
            @Override
            public Map<String, Object> mapRow(ResultSet rs, int i) throws SQLException {
                Map<String,Object> results = new HashMap<String,Object>();
                // The LobHandler reads the CLOB column as a String. Each row becomes a map keyed
                // PROP_TEXT and SYS_PROP_TEXT_CD, the form passed to reBuildPropList.
                String clobText = lobHandler.getClobAsString(rs, "PROP_TEXT");
                results.put("PROP_TEXT", clobText);
                results.put("SYS_PROP_TEXT_CD", rs.getString("SYS_PROP_TEXT_CD"));
                
                return results;
            }
        });
        
        return res;
    }
    
    
    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }


    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }


    public LobHandler getLobHandler() {
        return lobHandler;
    }


    public void setLobHandler(LobHandler lobHandler) {
        this.lobHandler = lobHandler;
    }
}
