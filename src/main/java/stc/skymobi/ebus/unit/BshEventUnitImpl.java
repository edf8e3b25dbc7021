/*
 * Builds the real EventUnit at init time by evaluating the source's text as a BeanShell script,
 * then delegates init and destroy to the result. setUnitSource must be called before init or
 * getDescription. A failed read or evaluation is logged and init returns null.
 */
package stc.skymobi.ebus.unit;

import java.io.InputStream;

import bsh.Interpreter;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.ebus.EventBus;

/**
 * EventUnit whose implementation is created by a BeanShell script read from the unit source.
 */
public class BshEventUnitImpl implements EventUnit, UnitSourceAware {
    private static final Logger logger = LoggerFactory.getLogger(BshEventUnitImpl.class);

    private UnitSource source;
    private EventUnit impl;

    @Override
    public Object init(EventBus eventBus) {
        if (logger.isDebugEnabled())
            logger.debug("current thread contextClassLoader {}",
                    Thread.currentThread().getContextClassLoader());
        Interpreter inter = new Interpreter();
        try (InputStream in = source.getInputStream()) {
            // The whole stream is read as UTF-8 and the script's result is cast. A non-EventUnit
            // result throws ClassCastException, which the catch below handles; a null result
            // leaves impl null, so init returns null.
            impl = (EventUnit) inter
                    .eval(IOUtils.toString(in, "UTF-8"));
        } catch (Exception e) {
            logger.error("failed in init bsh EventUnit: {}", e);
            return null;
        }
        if (null != impl)
            return impl.init(eventBus);
        else
            return null;
    }

    @Override
    public void destroy(Object ctx) {
        if (null != impl) {
            impl.destroy(ctx);
            // Clearing the delegate makes repeated destroy calls do nothing.
            impl = null;
        }

    }

    @Override
    public String getDescription() {
        return source.getName();
    }

    @Override
    public void setUnitSource(UnitSource source) {
        this.source = source;
    }

}
