/*
 * Stand-in for the Shibboleth IdP 2's ProfileHandlerNamespaceHandler (the IdP can't be had): a plain replacement
 * with only the members the KShield login handler, its configuration and the runner use.
 */
package edu.internet2.middleware.shibboleth.idp.config.profile;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

import edu.internet2.middleware.shibboleth.common.config.BaseSpringNamespaceHandler;
import edu.internet2.middleware.shibboleth.idp.authn.provider.UsernamePasswordLoginHandler;
import edu.internet2.middleware.shibboleth.idp.config.profile.authn.AbstractLoginHandlerBeanDefinitionParser;

/** The IdP's own login handler types: here the plain UsernamePassword fallback */
public class ProfileHandlerNamespaceHandler extends BaseSpringNamespaceHandler {

    @Override
    public void init() {
        registerBeanDefinitionParser(new QName(AbstractLoginHandlerBeanDefinitionParser.PROFILE_HANDLER_NAMESPACE,
                "UsernamePassword"), new AbstractLoginHandlerBeanDefinitionParser() {
                    @Override
                    protected Class<?> getBeanClass(Element element) {
                        return UsernamePasswordLoginHandler.FactoryBean.class;
                    }
                });
    }
}
