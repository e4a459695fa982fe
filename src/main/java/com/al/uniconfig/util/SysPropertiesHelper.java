/*
 * Resolves configuration rows whose VALUE is a text reference: "TEXT_REF:" followed by a code that
 * points at a row in a separate text-value list. Callers can collect the codes, as integers or as
 * a comma-separated string, to query those text values. reBuildPropList then swaps each reference
 * for its PROP_TEXT. Rows are Maps keyed by column names such as VALUE, SYS_PROP_TEXT_CD, DOMAIN,
 * MODULE and KEY.
 */
package com.al.uniconfig.util;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SysPropertiesHelper {
    public static final String TEXT_REF_PREFIX = "TEXT_REF:";

    public static List<Map<String, Object>> getTextPropList(
            List<Map<String, Object>> list) {
        List<Map<String, Object>> resList = new LinkedList<Map<String, Object>>();
        for (Map<String, Object> row : list) {
            // A null VALUE is treated as "", which never matches the prefix, so such rows are
            // skipped.
            String value = row.get("VALUE") != null ? row.get("VALUE").toString()
                    : "";
            if (value.startsWith(TEXT_REF_PREFIX)) {
                resList.add(row);
            }
        }
        return resList;
    }

    public static List<Integer> getTextPropCdList(
            List<Map<String, Object>> list) {
        List<Integer> resList = new LinkedList<Integer>();
        for (Map<String, Object> row : list) {
            String value = row.get("VALUE") != null ? row.get("VALUE").toString()
                    : "";
            if (value.startsWith(TEXT_REF_PREFIX)) {
                // The code after the prefix must be a decimal integer, or Integer.parseInt throws
                // NumberFormatException. Example: "TEXT_REF:42" adds 42.
                resList.add(Integer.parseInt(value
                        .substring(TEXT_REF_PREFIX.length())));
            }
        }
        return resList;
    }

    /**
     * Returns null when no row is a reference, otherwise the codes joined with commas. Example:
     * rows "TEXT_REF:3" and "TEXT_REF:7" give "3,7".
     */
    public static String getTextPropQryCond(
            List<Map<String, Object>> propList) {
        List<Map<String, Object>> list = getTextPropList(propList);
        if (list.isEmpty()) {
            return null;
        }
        StringBuilder sbCond = new StringBuilder();
        // Every row in list already starts with the prefix, so the inner check always holds and
        // each code except the last is followed by a comma.
        for (int i = 0; i < list.size(); i++) {
            String value = list.get(i).get("VALUE") != null ? list.get(i).get("VALUE")
                    .toString()
                    : "";
            if (value.startsWith(TEXT_REF_PREFIX)) {
                sbCond.append(value.substring(TEXT_REF_PREFIX.length()));
                if (i < list.size() - 1) {
                    sbCond.append(",");
                }
            }
        }
        return sbCond.toString();
    }

    /**
     * @param propList 查询到的配置属性列表
     * @param txtPropValueList 查询到系统配置大字段值列表
     */
    public static void buildTextPropList(
            List<Map<String, Object>> propList,
            List<Map<String, Object>> txtPropValueList) {
        // Replaces each reference VALUE in place with the PROP_TEXT of the first text row whose
        // SYS_PROP_TEXT_CD string equals the code. A reference with no match keeps its "TEXT_REF:"
        // value. Codes are compared as strings, so "007" does not match 7.
        for (Map<String, Object> row : propList) {
            String value = row.get("VALUE") != null ? row.get("VALUE").toString()
                    : "";
            if (value.startsWith(TEXT_REF_PREFIX)) {
                String textPropCd = value.substring(TEXT_REF_PREFIX.length());
                for (Map<String, Object> txtPropRow : txtPropValueList) {
                    if (textPropCd.equals(txtPropRow.get("SYS_PROP_TEXT_CD")
                            .toString())) {
                        row.put("VALUE", txtPropRow.get("PROP_TEXT"));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reference rows are removed, resolved in place and appended, so they end up after all other
     * rows in qryRes.
     */
    public static void reBuildPropList(List<Map<String, Object>> qryRes,
            List<Map<String, Object>> txtPropValueList) {
        List<Map<String, Object>> txtPropList = SysPropertiesHelper
                .getTextPropList(qryRes);
        qryRes.removeAll(txtPropList);
        // 组装系统配置大字段值到qryRes
        SysPropertiesHelper.buildTextPropList(txtPropList, txtPropValueList);
        qryRes.addAll(txtPropList);
    }

    /**
     * Builds DOMAIN + "." + KEY, with MODULE + "." inserted when MODULE is neither null nor empty.
     * Example: DOMAIN "crm", MODULE "", KEY "timeout" give "crm.timeout".
     */
    public static String buildPropKeyStr(Map oneCfg) {
        StringBuilder sb = new StringBuilder();
        sb.append(oneCfg.get("DOMAIN") + ".");
        if (oneCfg.get("MODULE") != null && !"".equals(oneCfg.get("MODULE"))) {
            sb.append(oneCfg.get("MODULE") + ".");
        }
        sb.append(oneCfg.get("KEY"));
        return sb.toString();
    }

}
