/*
 * Stand-in for the Shibboleth IdP 2's AbstractLoginHandlerBeanDefinitionParser (the IdP can't be had): a plain replacement
 * with only the members the KShield login handler, its configuration and the runner use.
 */
package edu.internet2.middleware.shibboleth.idp.config.profile.authn;

import java.util.ArrayList;
import java.util.List;

import org.opensaml.xml.util.XMLHelper;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.w3c.dom.Element;

/** Parses what all login handlers share: their AuthenticationMethod child elements */
public abstract class AbstractLoginHandlerBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {
    public static final String PROFILE_HANDLER_NAMESPACE = "urn:mace:shibboleth:2.0:idp:profile-handler";

    @Override
    protected void doParse(Element config, BeanDefinitionBuilder builder) {
        List<String> methods = new ArrayList<String>();
        for (Element method : XMLHelper.getChildElementsByTagNameNS(config, PROFILE_HANDLER_NAMESPACE,
                "AuthenticationMethod")) {
            methods.add(method.getTextContent().trim());
        }
        builder.addPropertyValue("authenticationMethods", methods);
    }

    @Override
    protected boolean shouldGenerateIdAsFallback() {
        return true;
    }
}
