/*
 * Chooses which code mapper the base filter access works with, from a value passed in directly or
 * read from an injection handler's configuration.
 */
package com.lanbelor.proxy.util;

import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.xds.codes.mapping.BaseFilterCmAccess;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xds.codes.mapping.HL7CodeMapper;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;

public class ProxyFilterCmAccess extends BaseFilterCmAccess {
    /**
     * Defaults to proxy; the first constructor keeps this default when passed null.
     */
    private CodeMapDef usedCodeMapper = CodeMapDef.proxy;
    
    public ProxyFilterCmAccess(CodeMapDef usedCodeMapper, String name, String cfgMarker, String identMarker) {
        super(name,cfgMarker,identMarker);
        if (usedCodeMapper != null) this.usedCodeMapper = usedCodeMapper;
    }
    
    /**
     * groupIdentifier and cfgIdentifier default to "_Domain"; a missing usedCodeMapper setting
     * gives proxy, while a name matching no constant makes valueOf throw IllegalArgumentException.
     */
    public ProxyFilterCmAccess(ProxyBaseInjectionHandler handler) {
        super(handler.getHandlerName(),handler.getCfgValueStr("groupIdentifier", "_Domain"),handler.getCfgValueStr("cfgIdentifier", "_Domain"));
        this.usedCodeMapper = CodeMapDef.enumForString(handler.getCfgValueStr("usedCodeMapper", null));
    }
    
    @Override
    protected CodeMapper getCodeMapperInstance() throws Exception {
        if (usedCodeMapper ==  CodeMapDef.proxy)  {
            return ProxyCodeMapper.getCodeMapper();
        }
        if (usedCodeMapper ==  CodeMapDef.hl7)  {
            return HL7CodeMapper.instance().getMapper();
        }
        if (usedCodeMapper ==  CodeMapDef.global)  {
            return GlobalCodeMapper.getCodeMapper();
        }
        return ProxyCodeMapper.getCodeMapper();
    }
    
    public enum CodeMapDef {
        proxy,global,hl7;
        /**
         * Names are case-sensitive, so "hl7" is accepted while "HL7" is rejected by valueOf.
         */
        public static CodeMapDef enumForString(String str) {
            if (str == null) return proxy;
            return CodeMapDef.valueOf(str);
        }
    };


}
