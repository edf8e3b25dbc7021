/*
 * Loads a unit from a Spring XML bean-definition stream into two contexts. A parent built from
 * parentCfg.xml on the classpath, a child of the optional root, has its eventBusProxyBuilder bean
 * pointed at the given bus. A child GenericApplicationContext holds the unit's own beans. init
 * returns that child as the unit context, and destroy closes child then parent.
 */
package stc.skymobi.ebus.unit;

import java.io.InputStream;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.InputStreamResource;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.util.ProxyBuilder;

/**
 * This EventUnit impl build with Spring
 */
public class SpringEventUnitImpl implements EventUnit {
    private UnitSource source;
    private ApplicationContext root;

    private GenericApplicationContext ctx;

    public SpringEventUnitImpl(UnitSource source, ApplicationContext root) {
        this.source = source;
        this.root = root;
    }

    @Override
    public Object init(EventBus eventBus) {
        AbstractApplicationContext topCtx = null;
        if (null != root) {
            // With a root, the parentCfg.xml beans can resolve beans from root; without one, the
            // parent context stands alone.
            topCtx = new ClassPathXmlApplicationContext(new String[]{"stc/skymobi/ebus/spring/parentCfg.xml"}, root);
        } else {
            topCtx = new ClassPathXmlApplicationContext("stc/skymobi/ebus/spring/parentCfg.xml");
        }

        @SuppressWarnings("unchecked")
        ProxyBuilder<EventBus> eventBusProxyBuilder = (ProxyBuilder<EventBus>) topCtx.getBean("eventBusProxyBuilder");
        // The proxy is pointed at the bus before any unit bean definition is loaded or refreshed.
        eventBusProxyBuilder.setImpl(eventBus);

        ctx = new GenericApplicationContext(topCtx);
        try {
            XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(ctx);
            // Forces DTD validation instead of letting the reader detect the validation mode.
            xmlReader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_DTD);
            // The stream is wrapped so the resource reports a fixed filename.
            xmlReader.loadBeanDefinitions(new InputStreamResourceHack(source.getInputStream()));

            // Unit beans are created only by this refresh, after all definitions are registered.
            ctx.refresh();
        } catch (RuntimeException e) {
            // A unit that fails to load takes its parentCfg.xml context down with it.
            topCtx.close();
            throw e;
        }
        return ctx;
    }

    /**
     * InputStreamResource that reports a fixed filename.
     */
    private static class InputStreamResourceHack extends InputStreamResource {

        public InputStreamResourceHack(InputStream inputStream) {
            super(inputStream);
        }

        /**
         * Replaces the null filename that the base resource class reports.
         */
        @Override
        public String getFilename() {
            return "InputStreamResourceHasNoFilename";
        }

    }

    @Override
    public void destroy(Object ctx) {
        // Closes the context this instance built and its parentCfg.xml context; the argument is not
        // consulted. Clearing the field makes repeat calls do nothing.
        if (null != this.ctx) {
            this.ctx.close();
            ((AbstractApplicationContext) this.ctx.getParent()).close();
            this.ctx = null;
        }
    }

    @Override
    public String getDescription() {
        return source.getName();
    }

}
