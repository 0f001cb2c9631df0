/*
 * Stand-in for the KNIME simple port object spec, written for this project: a spec that saves
 * itself into a model content; its serializer writes that content and reads it back into a new
 * instance of the spec class.
 */
package org.knime.core.node.port;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;

import javax.swing.JComponent;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContent;
import org.knime.core.node.ModelContentRO;
import org.knime.core.node.ModelContentWO;

public abstract class AbstractSimplePortObjectSpec implements PortObjectSpec {

    protected abstract void save(ModelContentWO model);

    protected abstract void load(ModelContentRO model) throws InvalidSettingsException;

    @Override
    public JComponent[] getViews() {
        // This stub offers no views at all, whereas KNIME's AbstractSimplePortObjectSpec shows the
        // spec's saved model content in a view.
        return new JComponent[0];
    }

    public abstract static class AbstractSimplePortObjectSpecSerializer<T extends AbstractSimplePortObjectSpec>
        extends PortObjectSpecSerializer<T> {

        @Override
        public void savePortObjectSpec(final T spec, final OutputStream out) throws IOException {
            ModelContent content = new ModelContent("model");
            spec.save(content);
            DataOutputStream dout = new DataOutputStream(out);
            content.write(dout);
            dout.flush();
        }

        @Override
        public T loadPortObjectSpec(final InputStream in) throws IOException {
            ModelContent content = new ModelContent("model");
            content.read(new DataInputStream(in));
            try {
                @SuppressWarnings("unchecked")
                Class<T> specClass = (Class<T>)((ParameterizedType)getClass().getGenericSuperclass())
                    .getActualTypeArguments()[0];
                Constructor<T> c = specClass.getDeclaredConstructor();
                c.setAccessible(true);
                T spec = c.newInstance();
                spec.load(content);
                return spec;
            } catch (InvalidSettingsException e) {
                throw new IOException("unreadable port spec: " + e.getMessage(), e);
            } catch (ReflectiveOperationException e) {
                throw new IOException("cannot create the port spec", e);
            }
        }
    }
}
