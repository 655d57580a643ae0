/*
 * Stand-in for the Shibboleth IdP 2's SpringConfigurationUtils (the IdP can't be had): a plain replacement
 * with only the members the KShield login handler, its configuration and the runner use.
 */
package edu.internet2.middleware.shibboleth.common.config;

import java.util.List;

import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class SpringConfigurationUtils {

    /**
     * Parses each element as an inner bean, by the namespace handler of its xsi:type (else of
     * the element itself).
     */
    public static ManagedList<Object> parseInnerCustomElements(List<Element> elements, ParserContext context) {
        ParserContext inner = new ParserContext(context.getReaderContext(), context.getDelegate(),
                new GenericBeanDefinition());
        ManagedList<Object> definitions = new ManagedList<Object>(elements.size());
        for (Element element : elements) {
            definitions.add(BaseSpringNamespaceHandler.handlerFor(element, inner).parse(element, inner));
        }
        return definitions;
    }
}
