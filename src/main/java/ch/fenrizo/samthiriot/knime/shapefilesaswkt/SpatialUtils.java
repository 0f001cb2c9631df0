package ch.fenrizo.samthiriot.knime.shapefilesaswkt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.sis.referencing.CRS;
import org.apache.sis.referencing.CommonCRS;
import org.apache.sis.referencing.IdentifiedObjects;
import org.apache.sis.referencing.crs.AbstractCRS;
import org.apache.sis.referencing.cs.AxesConvention;
import org.geotools.data.DataStore;
import org.geotools.data.memory.MemoryDataStore;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureImpl;
import org.geotools.feature.simple.SimpleFeatureTypeImpl;
import org.knime.core.data.DataColumnProperties;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.IntValue;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.locationtech.jts.geom.CoordinateFilter;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;
import org.opengis.util.FactoryException;

/**
 * The convention of spatial tables: the geometry is a string column named the_geom holding WKT,
 * whose column properties hold the coordinate reference system under the key crs (WKT, or a code
 * such as EPSG:4326). Also decodes such tables into features for spatial queries.
 */
public class SpatialUtils {

	public static final String GEOMETRY_COLUMN = "the_geom";
	public static final String PROPERTY_CRS = "crs";

	/** the mean radius of the Earth, in meters */
	private static final double EARTH_RADIUS = 6371008.8;

	private SpatialUtils() {}

	public static boolean hasGeometry(DataTableSpec spec) {
		return spec.containsName(GEOMETRY_COLUMN);
	}

	public static boolean hasCRS(DataTableSpec spec) {
		return hasGeometry(spec)
				&& spec.getColumnSpec(GEOMETRY_COLUMN).getProperties().getProperty(PROPERTY_CRS) != null;
	}

	/**
	 * @return the coordinate reference system of the table, with x = longitude and y = latitude
	 * when the system property org.geotools.referencing.forceXY is true
	 * @throws IllegalArgumentException when the table has none, or it cannot be decoded
	 */
	public static CoordinateReferenceSystem decodeCRS(DataTableSpec spec) {
		if (!hasCRS(spec))
			throw new IllegalArgumentException("the table has no coordinate reference system");
		return decodeCRS(spec.getColumnSpec(GEOMETRY_COLUMN).getProperties().getProperty(PROPERTY_CRS));
	}

	public static CoordinateReferenceSystem decodeCRS(String codeOrWKT) {
		CoordinateReferenceSystem crs;
		try {
			crs = codeOrWKT.trim().matches("(?i)[a-z]+:\\d+") ? CRS.forCode(codeOrWKT.trim()) : CRS.fromWKT(codeOrWKT);
		} catch (FactoryException e) {
			throw new IllegalArgumentException("unable to decode the coordinate reference system "+codeOrWKT+": "+e.getMessage(), e);
		}
		if (Boolean.getBoolean("org.geotools.referencing.forceXY"))
			crs = AbstractCRS.castOrCopy(crs).forConvention(AxesConvention.RIGHT_HANDED);
		return crs;
	}

	/**
	 * @return the code of the coordinate reference system (such as EPSG:4326), or its WKT when it
	 * has none
	 */
	public static String getStringForCRS(CoordinateReferenceSystem crs) {
		try {
			Integer code = IdentifiedObjects.lookupEPSG(crs);
			if (code != null)
				return "EPSG:"+code;
		} catch (FactoryException e) {
			// no code known: the WKT will do
		}
		return crs.toWKT();
	}

	/**
	 * @return the spec of a geometry column holding the given coordinate reference system
	 */
	public static DataColumnSpec createGeometryColumnSpec(CoordinateReferenceSystem crs) {
		DataColumnSpecCreator creator = new DataColumnSpecCreator(GEOMETRY_COLUMN, StringCell.TYPE);
		Map<String,String> properties = new HashMap<>();
		properties.put(PROPERTY_CRS, getStringForCRS(crs));
		creator.setProperties(new DataColumnProperties(properties));
		return creator.createSpec();
	}

	public static boolean isGeographic(CoordinateReferenceSystem crs) {
		return crs instanceof GeographicCRS;
	}

	/**
	 * @return the geometry with its coordinates as longitudes (x) and latitudes (y): as it is when
	 * the coordinate system is geographic, else transformed from it
	 */
	public static Geometry toLongitudeLatitude(Geometry geom, CoordinateReferenceSystem crs) {
		if (isGeographic(crs))
			return geom;
		try {
			MathTransform transform = CRS.findOperation(
					AbstractCRS.castOrCopy(crs).forConvention(AxesConvention.RIGHT_HANDED),
					CommonCRS.WGS84.normalizedGeographic(), null).getMathTransform();
			Geometry res = geom.copy();
			res.apply((CoordinateFilter)c -> {
				double[] xy = {c.x, c.y};
				try {
					transform.transform(xy, 0, xy, 0, 1);
				} catch (TransformException e) {
					throw new IllegalArgumentException("unable to transform "+c+" to longitude and latitude", e);
				}
				c.x = xy[0];
				c.y = xy[1];
			});
			res.geometryChanged();
			return res;
		} catch (FactoryException e) {
			throw new IllegalArgumentException("unable to transform "+crs.getName()+" to longitude and latitude", e);
		}
	}

	// ---- features, for spatial queries

	public static DataStore createDataStore() {
		return new MemoryDataStore();
	}

	/**
	 * Declares in the store a feature type of the given name, with the attributes the_geom and
	 * inc_id, and returns the task that decodes the WKT column of the table into its features.
	 *
	 * @param createSpatialIndex build the spatial index of the features once decoded, so that
	 *        the first spatial query does not pay for it
	 * @param colnameId the int column holding the entity id stored as inc_id; null for the
	 *        position of the row in the table
	 */
	public static Runnable decodeAsFeaturesRunnable(
			BufferedDataTable table,
			String colnameGeom,
			ExecutionMonitor exec,
			DataStore datastore,
			String featureTypeName,
			CoordinateReferenceSystem crs,
			boolean createSpatialIndex,
			String colnameId) {
		final int idxGeom = table.getDataTableSpec().findColumnIndex(colnameGeom);
		final int idxId = colnameId == null ? -1 : table.getDataTableSpec().findColumnIndex(colnameId);
		if (idxGeom < 0)
			throw new IllegalArgumentException("the table has no column "+colnameGeom);
		if (colnameId != null && idxId < 0)
			throw new IllegalArgumentException("the table has no column "+colnameId);
		final SimpleFeatureTypeImpl type = new SimpleFeatureTypeImpl(featureTypeName,
				new String[] {GEOMETRY_COLUMN, "inc_id"}, new Class<?>[] {Geometry.class, Integer.class}, crs);
		final MemoryDataStore store = (MemoryDataStore)datastore;
		store.createSchema(type);
		return () -> {
			WKTReader reader = new WKTReader();
			int position = 0;
			for (DataRow row : table) {
				Integer id = idxId < 0 ? position : ((IntValue)row.getCell(idxId)).getIntValue();
				Geometry geom = null;
				if (!row.getCell(idxGeom).isMissing()) {
					try {
						geom = reader.read(row.getCell(idxGeom).toString());
					} catch (ParseException e) {
						throw new IllegalArgumentException("invalid geometry for row "+row.getKey()+": "+e.getMessage(), e);
					}
				}
				store.addFeature(new SimpleFeatureImpl(featureTypeName+"."+position, type, new Object[] {geom, id}));
				if (++position % 100 == 0) {
					exec.setProgress((double)position/table.size(), "decoding "+featureTypeName);
					try {
						exec.checkCanceled();
					} catch (CanceledExecutionException e) {
						return;
					}
				}
			}
			// the store builds its index at its first bounding box query
			if (createSpatialIndex)
				store.getFeatureSource(type.getName()).getFeatures(new Envelope());
			exec.setProgress(1.0);
		};
	}

	/**
	 * @return the features of the source lying within the geometry
	 */
	public static FeatureIterator<SimpleFeature> findEntitiesWithin(SimpleFeatureSource source, Geometry geom) {
		List<SimpleFeature> res = new ArrayList<>();
		try (SimpleFeatureIterator it = source.getFeatures(geom.getEnvelopeInternal()).features()) {
			while (it.hasNext()) {
				SimpleFeature f = it.next();
				if (((Geometry)f.getDefaultGeometry()).within(geom))
					res.add(f);
			}
		}
		return SimpleFeatureIterator.of(res.iterator());
	}

	/**
	 * @return the distance in meters between two geometries; when the coordinates are longitudes
	 * (x) and latitudes (y), the longitudes are first scaled by the cosine of the latitude
	 * (an equirectangular approximation, fair at the scale of a neighbourhood)
	 */
	public static double distanceMeters(Geometry a, Geometry b, boolean geographic) {
		if (!geographic)
			return a.distance(b);
		final double scale = Math.cos(Math.toRadians(a.getEnvelopeInternal().centre().y));
		CoordinateFilter scaleX = c -> c.x *= scale;
		Geometry sa = a.copy(), sb = b.copy();
		sa.apply(scaleX);
		sb.apply(scaleX);
		sa.geometryChanged();
		sb.geometryChanged();
		return Math.toRadians(sa.distance(sb))*EARTH_RADIUS;
	}

	/**
	 * Searches the feature of the source closest to the geometry within a buffer that grows up to
	 * the max distance (in meters; converted to degrees when the coordinate system is geographic).
	 *
	 * @return the closest feature, or null when none lies within the max distance
	 */
	public static SimpleFeature findClosestNeighboorVariableBuffer(Geometry geom, SimpleFeatureSource source, Integer maxDistance) {
		boolean geographic = isGeographic(source.getSchema().getCoordinateReferenceSystem());
		// the length of one unit of the coordinate system, in meters, at the geometry (a degree of
		// longitude is the shortest)
		double unit = geographic ?
				Math.max(1e-6, Math.cos(Math.toRadians(geom.getEnvelopeInternal().centre().y))) * Math.PI/180*EARTH_RADIUS
				: 1;
		for (double buffer = Math.max(1, maxDistance/16.); ; buffer = Math.min(maxDistance, buffer*2)) {
			Envelope searched = new Envelope(geom.getEnvelopeInternal());
			searched.expandBy(buffer/unit);
			SimpleFeature closest = null;
			double closestDistance = buffer;
			try (SimpleFeatureIterator it = source.getFeatures(searched).features()) {
				while (it.hasNext()) {
					SimpleFeature f = it.next();
					double d = distanceMeters(geom, (Geometry)f.getDefaultGeometry(), geographic);
					if (d <= closestDistance) {
						closest = f;
						closestDistance = d;
					}
				}
			}
			if (closest != null || buffer >= maxDistance)
				return closest;
		}
	}

}
