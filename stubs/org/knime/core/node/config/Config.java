/*
 * Stand-in for the KNIME settings tree, written for this project: typed entries (string, int,
 * double, boolean, string array, nested config) in insertion order; a missing key or an entry of
 * another type throws InvalidSettingsException. It writes itself to and reads itself from a stream.
 */
package org.knime.core.node.config;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.knime.core.node.InvalidSettingsException;

public class Config implements ConfigRO, ConfigWO {

    private final String m_key;
    private final Map<String, Object> m_entries = new LinkedHashMap<>();

    public Config(final String key) {
        m_key = key;
    }

    public String getKey() {
        return m_key;
    }

    /** Creates an empty child of the same kind. */
    protected Config newChild(final String key) {
        return new Config(key);
    }

    @Override
    public boolean containsKey(final String key) {
        return m_entries.containsKey(key);
    }

    @Override
    public Set<String> keySet() {
        return m_entries.keySet();
    }

    /** The raw value of an entry (String, Integer, Double, Boolean, String[], Config, or null). */
    public Object getEntry(final String key) {
        return m_entries.get(key);
    }

    public void putEntry(final String key, final Object value) {
        m_entries.put(key, value);
    }

    private <T> T get(final String key, final Class<T> type) throws InvalidSettingsException {
        if (!m_entries.containsKey(key)) {
            throw new InvalidSettingsException("no entry for key \"" + key + "\" in " + m_key);
        }
        Object v = m_entries.get(key);
        if (v != null && !type.isInstance(v)) {
            throw new InvalidSettingsException("entry \"" + key + "\" is not of type " + type.getSimpleName());
        }
        return type.cast(v);
    }

    private <T> T getNotNull(final String key, final Class<T> type) throws InvalidSettingsException {
        T v = get(key, type);
        if (v == null) {
            throw new InvalidSettingsException("entry \"" + key + "\" has no value");
        }
        return v;
    }

    @Override
    public String getString(final String key) throws InvalidSettingsException {
        return get(key, String.class);
    }

    @Override
    public String getString(final String key, final String def) {
        try {
            return getString(key);
        } catch (InvalidSettingsException e) {
            return def;
        }
    }

    @Override
    public int getInt(final String key) throws InvalidSettingsException {
        return getNotNull(key, Integer.class);
    }

    @Override
    public double getDouble(final String key) throws InvalidSettingsException {
        return getNotNull(key, Double.class);
    }

    @Override
    public boolean getBoolean(final String key) throws InvalidSettingsException {
        return getNotNull(key, Boolean.class);
    }

    @Override
    public boolean getBoolean(final String key, final boolean def) {
        try {
            return getBoolean(key);
        } catch (InvalidSettingsException e) {
            return def;
        }
    }

    @Override
    public String[] getStringArray(final String key) throws InvalidSettingsException {
        String[] v = get(key, String[].class);
        return v == null ? null : v.clone();
    }

    @Override
    public Config getConfig(final String key) throws InvalidSettingsException {
        return getNotNull(key, Config.class);
    }

    @Override
    public void addString(final String key, final String value) {
        m_entries.put(key, value);
    }

    @Override
    public void addInt(final String key, final int value) {
        m_entries.put(key, value);
    }

    @Override
    public void addDouble(final String key, final double value) {
        m_entries.put(key, value);
    }

    @Override
    public void addBoolean(final String key, final boolean value) {
        m_entries.put(key, value);
    }

    @Override
    public void addStringArray(final String key, final String... value) {
        m_entries.put(key, value == null ? null : value.clone());
    }

    @Override
    public Config addConfig(final String key) {
        Config c = newChild(key);
        m_entries.put(key, c);
        return c;
    }

    // ---- stream form

    public static void writeString(final DataOutput out, final String s) throws IOException {
        if (s == null) {
            out.writeInt(-1);
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    public static String readString(final DataInput in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public void write(final DataOutput out) throws IOException {
        out.writeInt(m_entries.size());
        for (Map.Entry<String, Object> e : m_entries.entrySet()) {
            writeString(out, e.getKey());
            Object v = e.getValue();
            if (v == null) {
                out.writeByte(0);
            } else if (v instanceof String) {
                out.writeByte(1);
                writeString(out, (String)v);
            } else if (v instanceof Integer) {
                out.writeByte(2);
                out.writeInt((Integer)v);
            } else if (v instanceof Double) {
                out.writeByte(3);
                out.writeDouble((Double)v);
            } else if (v instanceof Boolean) {
                out.writeByte(4);
                out.writeBoolean((Boolean)v);
            } else if (v instanceof String[]) {
                out.writeByte(5);
                String[] a = (String[])v;
                out.writeInt(a.length);
                for (String s : a) {
                    writeString(out, s);
                }
            } else {
                out.writeByte(6);
                ((Config)v).write(out);
            }
        }
    }

    public void read(final DataInput in) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = readString(in);
            int tag = in.readByte();
            switch (tag) {
            case 0: m_entries.put(key, null); break;
            case 1: m_entries.put(key, readString(in)); break;
            case 2: m_entries.put(key, in.readInt()); break;
            case 3: m_entries.put(key, in.readDouble()); break;
            case 4: m_entries.put(key, in.readBoolean()); break;
            case 5:
                String[] a = new String[in.readInt()];
                for (int j = 0; j < a.length; j++) {
                    a[j] = readString(in);
                }
                m_entries.put(key, a);
                break;
            case 6: addConfig(key).read(in); break;
            default: throw new IOException("corrupted settings entry " + key);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(m_key).append('{');
        m_entries.forEach((k, v) -> sb.append(k).append('=')
            .append(v instanceof String[] ? String.join(",", (String[])v) : String.valueOf(v)).append(' '));
        return sb.append('}').toString();
    }
}
