/*
 * Stand-in for the GeoTools shapefile data store, written for this project: it reads an ESRI
 * shapefile (the .shp geometries: points, multipoints, polylines and polygons, with rings turned
 * into polygons with holes; the .dbf attributes; the .prj coordinate reference system) into one
 * feature type named after the file, whose first attribute is the geometry "the_geom". DBF
 * numbers without decimals of up to 9 digits are Integer, other numbers Double, the rest String.
 */
package org.geotools.data.shapefile;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.sis.referencing.CRS;
import org.geotools.data.DataStore;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.simple.SimpleFeatureImpl;
import org.geotools.feature.simple.SimpleFeatureTypeImpl;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.Name;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;

public class ShapefileDataStore implements DataStore {

    private static final GeometryFactory GF = new GeometryFactory();

    private final SimpleFeatureType m_type;
    private final List<SimpleFeature> m_features = new ArrayList<>();

    public ShapefileDataStore(final URL shpUrl) throws IOException {
        String base = shpUrl.toString().replaceAll("\\.shp$", "");
        String name = base.substring(base.lastIndexOf('/') + 1);
        List<Geometry> geometries = readShp(ByteBuffer.wrap(read(new URL(base + ".shp"))));
        ByteBuffer dbf = ByteBuffer.wrap(read(new URL(base + ".dbf"))).order(ByteOrder.LITTLE_ENDIAN);
        CoordinateReferenceSystem crs = null;
        byte[] prj = readOptional(new URL(base + ".prj"));
        if (prj != null) {
            try {
                crs = CRS.fromWKT(new String(prj, StandardCharsets.UTF_8));
            } catch (FactoryException e) {
                throw new IOException("unreadable coordinate reference system in " + name + ".prj: " + e.getMessage(), e);
            }
        }
        // the DBF header, then its field descriptors
        int nbRecords = dbf.getInt(4);
        int headerLength = dbf.getShort(8) & 0xFFFF;
        int recordLength = dbf.getShort(10) & 0xFFFF;
        List<String> names = new ArrayList<>(List.of("the_geom"));
        List<Class<?>> bindings = new ArrayList<>(List.of(Geometry.class));
        List<int[]> fields = new ArrayList<>(); // offset in the record, length
        int offset = 1;
        for (int p = 32; dbf.get(p) != 0x0D && p + 32 <= headerLength; p += 32) {
            byte[] fieldName = new byte[11];
            dbf.get(p, fieldName);
            names.add(new String(fieldName, StandardCharsets.US_ASCII).replaceAll("\u0000.*", "").trim());
            char type = (char)dbf.get(p + 11);
            int length = dbf.get(p + 16) & 0xFF;
            int decimals = dbf.get(p + 17) & 0xFF;
            bindings.add(type == 'N' || type == 'F' ? (decimals == 0 && length <= 9 ? Integer.class : Double.class)
                : String.class);
            fields.add(new int[]{offset, length});
            offset += length;
        }
        m_type = new SimpleFeatureTypeImpl(name, names.toArray(new String[0]), bindings.toArray(new Class<?>[0]), crs);
        if (nbRecords != geometries.size()) {
            throw new IOException(name + ": the .shp holds " + geometries.size() + " shapes, the .dbf " + nbRecords + " records");
        }
        for (int r = 0; r < nbRecords; r++) {
            int start = headerLength + r * recordLength;
            if (dbf.get(start) == '*') {
                continue; // deleted record
            }
            Object[] values = new Object[names.size()];
            values[0] = geometries.get(r);
            for (int f = 0; f < fields.size(); f++) {
                byte[] raw = new byte[fields.get(f)[1]];
                dbf.get(start + fields.get(f)[0], raw);
                String s = new String(raw, StandardCharsets.UTF_8).trim();
                Class<?> b = bindings.get(f + 1);
                values[f + 1] = b == String.class ? s : s.isEmpty() || s.startsWith("*") ? null
                    : b == Integer.class ? (Object)Integer.valueOf(s) : (Object)Double.valueOf(s);
            }
            m_features.add(new SimpleFeatureImpl(name + "." + (r + 1), m_type, values));
        }
    }

    private static byte[] read(final URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    private static byte[] readOptional(final URL url) throws IOException {
        try {
            return read(url);
        } catch (java.io.FileNotFoundException e) {
            return null;
        }
    }

    private static List<Geometry> readShp(final ByteBuffer shp) throws IOException {
        List<Geometry> res = new ArrayList<>();
        int fileLength = shp.order(ByteOrder.BIG_ENDIAN).getInt(24) * 2;
        for (int p = 100; p + 8 <= Math.min(fileLength, shp.limit()); ) {
            int contentLength = shp.order(ByteOrder.BIG_ENDIAN).getInt(p + 4) * 2;
            ByteBuffer rec = shp.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            rec.position(p + 8);
            res.add(readShape(rec));
            p += 8 + contentLength;
        }
        return res;
    }

    private static Geometry readShape(final ByteBuffer b) throws IOException {
        int type = b.getInt();
        switch (type % 10) {
        case 0:
            return null;
        case 1:
            return GF.createPoint(new Coordinate(b.getDouble(), b.getDouble()));
        case 8: {
            b.position(b.position() + 32);
            Coordinate[] pts = new Coordinate[b.getInt()];
            for (int i = 0; i < pts.length; i++) {
                pts[i] = new Coordinate(b.getDouble(), b.getDouble());
            }
            return GF.createMultiPointFromCoords(pts);
        }
        case 3:
        case 5: {
            b.position(b.position() + 32);
            int nbParts = b.getInt();
            int nbPoints = b.getInt();
            int[] starts = new int[nbParts + 1];
            for (int i = 0; i < nbParts; i++) {
                starts[i] = b.getInt();
            }
            starts[nbParts] = nbPoints;
            Coordinate[] pts = new Coordinate[nbPoints];
            for (int i = 0; i < nbPoints; i++) {
                pts[i] = new Coordinate(b.getDouble(), b.getDouble());
            }
            List<Coordinate[]> parts = new ArrayList<>();
            for (int i = 0; i < nbParts; i++) {
                Coordinate[] part = new Coordinate[starts[i + 1] - starts[i]];
                System.arraycopy(pts, starts[i], part, 0, part.length);
                parts.add(part);
            }
            return type % 10 == 3 ? lines(parts) : polygons(parts);
        }
        default:
            throw new IOException("unsupported shape type " + type);
        }
    }

    private static Geometry lines(final List<Coordinate[]> parts) {
        LineString[] lines = parts.stream().map(GF::createLineString).toArray(LineString[]::new);
        return lines.length == 1 ? lines[0] : GF.createMultiLineString(lines);
    }

    /** Clockwise rings are shells, the others holes of the shell that holds them. */
    private static Geometry polygons(final List<Coordinate[]> parts) {
        List<LinearRing> shells = new ArrayList<>();
        List<List<LinearRing>> holes = new ArrayList<>();
        List<LinearRing> orphanHoles = new ArrayList<>();
        for (Coordinate[] part : parts) {
            LinearRing ring = GF.createLinearRing(part);
            if (!Orientation.isCCW(part)) {
                shells.add(ring);
                holes.add(new ArrayList<>());
            } else {
                orphanHoles.add(ring);
            }
        }
        for (LinearRing hole : orphanHoles) {
            int owner = -1;
            for (int i = 0; i < shells.size() && owner < 0; i++) {
                if (GF.createPolygon(shells.get(i)).contains(GF.createPoint(hole.getCoordinateN(0)))) {
                    owner = i;
                }
            }
            if (owner < 0) { // a ring in no shell is a shell of its own
                shells.add(hole);
                holes.add(new ArrayList<>());
            } else {
                holes.get(owner).add(hole);
            }
        }
        Polygon[] polygons = new Polygon[shells.size()];
        for (int i = 0; i < polygons.length; i++) {
            polygons[i] = GF.createPolygon(shells.get(i), holes.get(i).toArray(new LinearRing[0]));
        }
        return polygons.length == 1 ? polygons[0] : GF.createMultiPolygon(polygons);
    }

    public SimpleFeatureType getSchema() {
        return m_type;
    }

    public SimpleFeatureSource getFeatureSource() {
        return new SimpleFeatureSource() {
            @Override
            public SimpleFeatureType getSchema() {
                return m_type;
            }

            @Override
            public SimpleFeatureCollection getFeatures() {
                return new SimpleFeatureCollection(m_features);
            }

            @Override
            public SimpleFeatureCollection getFeatures(final Envelope bbox) {
                List<SimpleFeature> res = new ArrayList<>();
                for (SimpleFeature f : m_features) {
                    Geometry g = (Geometry)f.getDefaultGeometry();
                    if (g != null && g.getEnvelopeInternal().intersects(bbox)) {
                        res.add(f);
                    }
                }
                return new SimpleFeatureCollection(res);
            }
        };
    }

    @Override
    public void createSchema(final SimpleFeatureType type) throws IOException {
        throw new IOException("a shapefile holds a single feature type");
    }

    @Override
    public List<Name> getNames() {
        return Collections.singletonList(m_type.getName());
    }

    @Override
    public SimpleFeatureSource getFeatureSource(final Name name) throws IOException {
        if (!name.getLocalPart().equals(m_type.getTypeName())) {
            throw new IOException("no feature type " + name.getLocalPart() + " in this shapefile");
        }
        return getFeatureSource();
    }

    @Override
    public void dispose() {
        m_features.clear();
    }
}
