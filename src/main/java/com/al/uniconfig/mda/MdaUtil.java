/*
 * Turns an XML stream into MDA objects: each child of the root becomes one MDA, and each child of
 * that becomes a Const in its list. When the root has no children, the method returns null rather
 * than an empty list.
 */
package com.al.uniconfig.mda;

import com.al.common.utils.XMLUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class MdaUtil {

    public MdaUtil(){

	}
    
	public static List<MDA> xmlToMda(InputStream inputstream) {
		Document document = XMLUtil.getDocument(inputstream);
		List<Element> mdaNodes = XMLUtil.getChilds(document.getRootElement());

		if(mdaNodes != null && mdaNodes.size() > 0){
			  List<MDA> mdas = new ArrayList<MDA>();			  
			  for(int i = 0; i < mdaNodes.size(); i++){
				  Element mdaNode = mdaNodes.get(i);
				  MDA mda = new MDA();											  
				  String moduleName = mdaNode.attributeValue("moduleName");
				  // The module name is set only when it is non-blank; otherwise the MDA keeps
				  // whatever default it has.
				  if(moduleName != null && moduleName.trim().length()!=0){
					 mda.setModuleName(moduleName);
				  }
                  mda.setClassName(mdaNode.attributeValue("className"));
                  
				  List<Element> constNodes = XMLUtil.getChilds(mdaNode);
				  if(constNodes != null && constNodes.size() > 0){
					  for(int c = 0; c < constNodes.size(); c++){
						  Element constNode = constNodes.get(c);
						  Const constItem = new Const();
						  constItem.setType(constNode.attributeValue("type"));
						  constItem.setName(constNode.attributeValue("name"));
						  // The element's trimmed text takes precedence, and the "value" attribute
						  // is used only when that text is blank.
						  String value = constNode.getTextTrim();
						  if(value == null || value.trim().length()==0){
						     value = constNode.attributeValue("value");
						  }
						  constItem.setValue(value);
						  String readOnly = constNode.attributeValue("readOnly");
						  // Without a readOnly attribute, the Const keeps its default "false".
						  if(readOnly != null){
							  constItem.setReadOnly(readOnly);
						  }
						  mda.getConsts().add(constItem);
					  }
				  }
				  mdas.add(mda);
		      }
			  return mdas;
		 }
		return null;
	}
	
	
}
