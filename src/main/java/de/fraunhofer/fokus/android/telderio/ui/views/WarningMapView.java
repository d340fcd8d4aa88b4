/*
 * Draws the alerts listed in a WarningAdapter onto a Google map inside this layout, as polygons or
 * icon markers. The adapter holds either full Alert objects or only alert id strings.
 * updateWarnings walks whichever it holds, keeps shapes already on the map (shapesByAlert), and
 * reuses option lists kept in the static cachedOptions. Failing both, it builds options from the
 * Alert or asks ContentManager for the alert, then removes shapes whose ids are no longer listed.
 * The map arrives asynchronously: onCreate calls getMapAsync and onMapReady stores it and draws,
 * so drawing before then is skipped. Touches are swallowed unless mapInteractive is true.
 */
package de.fraunhofer.fokus.android.telderio.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import app.alert.AlertColors;
import app.alert.ResourceUtil;
import app.feedback.AppCallbacks;
import app.log.Log2;
import telderio.ui.views.LazyWarningCallback;
import telderio.ui.views.WarningDataObserver;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.content.Alert;
import de.fraunhofer.fokus.android.telderio.content.ContentManager;
import de.fraunhofer.fokus.android.telderio.geo.GeoJson;
import de.fraunhofer.fokus.android.telderio.geo.GeoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WarningMapView extends RelativeLayout {
	
	/** Keys here are alert.getId() */
    public static final HashMap cachedOptions = new HashMap();
    
    
    /**
     * Set only through setAdapter; the constructor installs an empty WarningAdapter, whose
     * getCount is 0.
     */
    public WarningAdapter adapter;
	public final SparseArray<Object> sparseTags = new SparseArray();
    public AdapterView.OnItemClickListener onItemClickListener;
    public AdapterView.OnItemSelectedListener onItemSelectedListener;
    public MapView mapView;
	public WarningDataObserver dataObserver;
	

	/**
	 * Notified either from onMapReady or at once from setOnMapReadyCallback, whichever happens
	 * second.
	 */
	public OnMapReadyCallback onMapReadyCallback;
	
	/** Currently added shapes. Keys here are alert.getId(). */
	public final HashMap shapesByAlert = new HashMap();
	/**
	 * Holds per "eventCode_severity" key the value that createOverlayOptions casts to Bitmap and
	 * uses as a marker icon; only the five "crime_*" keys are filled, so any other key yields no
	 * marker.
	 */
	public final HashMap iconCache = new HashMap();
	
    
    
	/**
	 * Null until onMapReady runs; updateWarnings, removeStaleShapes and addShapes do nothing to
	 * the map while it is null.
	 */
	public GoogleMap map;
	/**
	 * False by default, which makes onInterceptTouchEvent and onTouchEvent swallow all touches.
	 */
	public boolean mapInteractive = false;

    public WarningMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // The inflated layout must contain R.id.map, which onFinishInflate looks up into mapView.
        inflate(context, R.layout.view_warning_map, this);

        iconCache.put("crime_none", AlertColors.getColor(context, R.color.severity_none));
        iconCache.put("crime_minor", AlertColors.getColor(context, R.color.severity_minor));
        iconCache.put("crime_moderate", AlertColors.getColor(context, R.color.severity_moderate));
        iconCache.put("crime_severe", AlertColors.getColor(context, R.color.severity_severe));
        iconCache.put("crime_extreme", AlertColors.getColor(context, R.color.severity_extreme));
        
        // Created before setAdapter so that the observer registered with the first adapter is not
        // null.
        dataObserver = new WarningDataObserver(this);
        
        setAdapter(new WarningAdapter());
    }

    
    /**
     * The host must call this, passing its saved state, before anything is drawn. It locates
     * mapView, forwards the state to it and requests the map. It throws when the layout has no map
     * view.
     */
    public final void onCreate(Bundle savedInstanceState) {
    	
    	Log2.root.debug("onCreate", new Object[0]);
    	
		// Called again here because mapView is only assigned inside onFinishInflate.
		onFinishInflate();
        
    	MapsInitializer.initialize(getContext(), MapsInitializer.Renderer.LATEST, new AppCallbacks(18));

		if (mapView != null) {
			mapView.onCreate(savedInstanceState);
		} else {
			throw new RuntimeException("no map view");
		}
		
		// The map view is made unclickable, disabled, unfocusable and hidden from accessibility,
		// so it serves as a static picture.
		mapView.setClickable(false);
		mapView.setEnabled(false);
		mapView.setFocusable(false);
		mapView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		
		
		// The map is delivered later on a callback; until then map stays null and updateWarnings
		// returns early.
		mapView.getMapAsync(controller -> WarningMapView.this.onMapReady(controller));

	}
    
    
    
    public synchronized WarningAdapter getAdapter() {
        return adapter;
    }

    public Object getSelectedItem() {
        if (adapter != null) {
            // selectedIndex is the value kept by setSelection, -1 when nothing is selected.
            return adapter.getItem(adapter.selectedIndex);
        }

        return null;
    }


    /**
     * Clears the cache shared by all instances. Shapes on the map stay listed in shapesByAlert, so
     * only alerts not currently shown must have their options rebuilt or fetched again.
     */
    public final void onLowMemory() {

        Log2.root.info("onLowMemory", new Object[0]);

		mapView.onLowMemory();
		
		
		cachedOptions.clear();
	}
    

    /**
     * Add all warnings to the map
     */
	public final void updateWarnings() {
    	Log2.root.debug("updateWarnings", new Object[0]);
    	
        // A null adapter is an error here, while a missing map is not, since onMapReady calls this
        // again once the map exists.
        if (adapter == null) {
        	throw new RuntimeException("no adapter");
		}
        
        if (map == null) {
        	Log2.root.verbose("updateWarnings: no map");
        	return;
		}
        

        // The branch follows whether warningIds is set; in that mode only ids are known, so
        // missing options must be fetched.
        if (adapter.warningIds != null) {
        	/* lazy loading */

        	Log2.root.debug("updateWarningsLazy");
        	
        	ArrayList<String> activeAlerts = new ArrayList<String>();
        	
        	for (int i = 0; i < adapter.getCount(); i++) {
        		String alertId = (String) adapter.getItem(i);
        		activeAlerts.add(alertId);

        		List markerOptions = (List) shapesByAlert.get(alertId);

				if (markerOptions != null) {
					/* nothing to do, already added */
				} else {
					
					markerOptions = (List) cachedOptions.get(alertId);
					
					if (markerOptions == null) {
						
						// The alert is requested from ContentManager with a LazyWarningCallback
						// for this id; nothing is drawn for it in this pass. Its id is still in
						// activeAlerts, so removeStaleShapes does not treat it as gone.
						ContentManager.getInstance(getContext()).getAlert(alertId, new LazyWarningCallback(this, alertId));
						
					} else {

						Log2.root.debug("updateWarningsLazy: got cached polygon options: %s", new Object[] { markerOptions, });

						addShapes(alertId, markerOptions);
					}
				}
        	}
        	
        	// Runs after the loop so that every id listed by the adapter is in activeAlerts before
        	// anything is removed.
        	removeStaleShapes(activeAlerts, shapesByAlert);

        } else {
        	Log2.root.debug("updateWarningsDirectly");
        	
        	ArrayList<String> activeAlerts = new ArrayList<String>();
        	
        	for (int i = 0; i < adapter.getCount(); i++) {
        		Alert alert = (Alert) adapter.getItem(i);
        		activeAlerts.add(alert.getId());
        		List markerOptions = (List) shapesByAlert.get(alert.getId());

				if (markerOptions != null) {
					/* nothing to do, already added */
				} else {
					
					markerOptions = (List) cachedOptions.get(alert.getId());
					
					if (markerOptions == null) {
						// In direct mode the Alert is at hand, so options are built synchronously;
						// addShapes then caches them if non-empty.
						markerOptions = createOverlayOptions(alert);
					} else {
						Log2.root.debug("updateWarningsDirectly: got cached overlay options: %s", new Object[] { markerOptions, });
					}
					
					addShapes(alert.getId(), markerOptions);
				}
        	}
        	
        	removeStaleShapes(activeAlerts, shapesByAlert);
        }
    }

	/**
	 * Removes from the map, and from the given map of shapes, every alert id not in alerts. It
	 * does nothing while the map is null. cachedOptions is left as it is, so a later re-add can
	 * skip rebuilding.
	 */
	public final void removeStaleShapes(ArrayList<String> alerts, HashMap shapesByAlert) {
		Log2.root.verbose("clearWarnings", new Object[0]);
		
		if (map != null) {
			// Iterates over a copy of the entries, because entries are removed from shapesByAlert
			// inside the loop and iterating the live entry set would throw
			// ConcurrentModificationException.
			HashSet entrySet = new HashSet(shapesByAlert.entrySet());
			HashSet<String> hashSet = new HashSet(alerts);
			
			for (Object entry1 : entrySet) {
				Map.Entry entry = (Map.Entry) entry1;
				String alertId = (String) entry.getKey();
				
				if (!hashSet.contains(alertId)) {
					Log2.root.debug("removing polygons or markers for alert %s", new Object[] { alertId, });
					
					for (Object object : (List) entry.getValue()) {
						if (object instanceof Polygon) {
							((Polygon) object).remove();
						}
						else if (object instanceof Marker) {
							((Marker) object).remove();
						}
					}
					
					shapesByAlert.remove(alertId);
				}
			}
		}
	}
	

	/**
	 * Builds map options for one alert from its display geometry. Type 1 gives at most one
	 * MarkerOptions, types 2 and 3 give one PolygonOptions per polygon. A null alert, null
	 * geometry or other type gives an empty list.
	 */
	public final List<Object> createOverlayOptions(Alert alert) {
		if (alert != null) {
			GeoJson geoJson = alert.getDisplayGeometry();
			if (geoJson != null) {

				/* Markers */
				
				if (geoJson.getType() == 1) {

					String crimeType = alert.getEventCode();
					String crimeSeverity = alert.getSeverity();

					LatLng latLng;
					MarkerOptions markerOptions;
					List markerOptionsList;
					
					latLng = alert.getDisplayGeometry().getPoint();
					
					Log2.root.debug("createMarkerOptions: using coords %s", new Object[] { latLng, });

                    // For example event code "crime" with severity "minor" looks up "crime_minor";
                    // any pair without an entry gives null and so an empty list.
                    Bitmap crimeIcon = (Bitmap) iconCache.get(crimeType + "_" + crimeSeverity);

					if (crimeIcon != null) {
						markerOptions = new MarkerOptions();
						markerOptions.draggable(false);
						markerOptions.flat(true);
						// A point geometry without coordinates throws here, out through
						// updateWarnings.
						if (latLng == null) {
							throw new IllegalArgumentException("latlng cannot be null - a position is required.");
						} else {
							markerOptions.position(latLng);
						}
						// Centers the icon on the position; zIndex 500 keeps markers above every
						// polygon, whose zIndex is at most 400.
						markerOptions.anchor(0.5F, 0.5F);

						markerOptions.icon(BitmapDescriptorFactory.fromBitmap(crimeIcon));

						markerOptions.zIndex(500);
						markerOptionsList = Collections.singletonList(markerOptions);
					} else {
						markerOptionsList = Collections.emptyList();
					}
					
					return markerOptionsList;
				}
				else if (geoJson.getType() == 2
						|| geoJson.getType() == 3) {

					long start = System.currentTimeMillis();

					ArrayList<Object> polygonOptions = new ArrayList<Object>();
					
					GeoJson polygonGeometry = alert.getDisplayGeometry();
					if (polygonGeometry != null) {
						List<GeoJson.Polygon> polygons = new ArrayList();

						// Type 2 wraps its single polygon in a list and type 3 takes the
						// multipolygon's list, so both share the loop below.
						if (polygonGeometry.getType() == 2) {
							polygons.add(polygonGeometry.getPolygon());
						} else if (polygonGeometry.getType() == 3) {
							polygons = polygonGeometry.getMultiPolygon().getPolygons();
						}

						for (int i = 0; i < polygons.size(); i++) {
							PolygonOptions polygonOption = new PolygonOptions();
							
							GeoJson.Polygon polygon = polygons.get(i);
							LatLng[] outline = polygon.getOutline().asLatLngArray();

							Objects.requireNonNull(outline, "points must not be null.");
							polygonOption.addAll(Arrays.asList(outline));
							
							List<GeoJson.LineString> holes = polygon.getHoles();
							if (holes != null) {
								for (int j = 0; j < holes.size(); j++) {
									// Each hole's points are copied into a List<LatLng> before
									// being passed to addHole.
									Iterable latLngs = Arrays.asList(holes.get(j).asLatLngArray());

									Objects.requireNonNull(latLngs, "points must not be null.");
									List<LatLng> latLngs2 = new ArrayList<>();
									for (Object latLng1 : latLngs) {
										latLngs2.add((LatLng) latLng1);
									}
									polygonOption.addHole(latLngs2);
								}
							}
							
							// Defaults used when no case below matches, for example an
							// unrecognised severity: unknown_dark colors at zIndex 0.
							float strokeWidth = 1.0F;

							int fillColorResId = R.color.severity_unknown_dark;
							int borderColorResId = R.color.severity_unknown_dark;
							int zIndex = 0;

							// Info and clear alerts are checked first and win over any severity
							// value; both draw at zIndex 100.
							if (alert.isInfo()) {
								
								fillColorResId = R.color.severity_info;
								borderColorResId = R.color.severity_info_dark;
								zIndex = 100;
								
							} else if (alert.isClear()) {

								Log2.root.debug("createPolygonOptions: clear ? %s", new Object[] { alert.isClear(), });
								
								fillColorResId = R.color.severity_none;
								borderColorResId = R.color.severity_none_dark;
								zIndex = 100;
								
							} else {
								//severity
								String severity = alert.getSeverity();

								// Minor alerts reuse the info colors, so on the map they look like
								// info alerts.
								if ("minor".equals(severity)) {

									fillColorResId = R.color.severity_info;
									borderColorResId = R.color.severity_info_dark;
									zIndex = 100;

								} else if ("moderate".equals(severity)) {

									fillColorResId = R.color.severity_moderate;
									borderColorResId = R.color.severity_moderate_dark;
									zIndex = 200;
									
								} else if ("severe".equals(severity)) {

									fillColorResId = R.color.severity_severe;
									borderColorResId = R.color.severity_severe_dark;
									zIndex = 300;

								} else if ("extreme".equals(severity)) {

									fillColorResId = R.color.severity_extreme;
									borderColorResId = R.color.severity_extreme_dark;
									zIndex = 400;
								}
							}
							
							// The mask keeps the RGB bits and ANDs the alpha byte with 0x88; an
							// opaque 0xFFCC0000 becomes 0x88CC0000, about 53% opaque.
							polygonOption.fillColor(ResourceUtil.getColor2(getContext(), fillColorResId) & 0x88FFFFFF);
							polygonOption.strokeColor(ResourceUtil.getColor2(getContext(), borderColorResId) & 0x88FFFFFF);
							polygonOption.strokeWidth(strokeWidth);
							polygonOption.zIndex(zIndex);
							
							polygonOptions.add(polygonOption);
						}
					}
					Log2.root.debug("creating alert polygons took " + (System.currentTimeMillis() - start) + " ms", new Object[0]);
					
					return polygonOptions;
				}
			}
		}
		
		/* return empty */
		return Collections.emptyList();
	}

	/**
	 * Draws the given options on the map and returns the created shapes. A non-empty list is
	 * stored in cachedOptions and the shapes in shapesByAlert, replacing any list held for the id.
	 * With no map, or null or empty options, nothing is stored, so updateWarnings tries this id
	 * again on its next pass. Option types other than polygon and marker are ignored.
	 */
	public final ArrayList addShapes(String alertId, List options) {
		ArrayList shapes = new ArrayList(2);
		
		if (map != null) {
			if (options != null && options.size() > 0) {
				cachedOptions.put(alertId, options);
				for (Object option : options) {
					if (option instanceof PolygonOptions) {
						PolygonOptions polygonOptions = (PolygonOptions) option;
						Polygon polygon = map.addPolygon(polygonOptions);
						shapes.add(polygon);
					}
					else if (option instanceof MarkerOptions) {
						shapes.add(map.addMarker((MarkerOptions) option));
					}
				}
				shapesByAlert.put(alertId, shapes);
			}
		}
		
		return shapes;
	}
	
	
	/**
	 * Returns ids of alerts whose polygon shapes contain the point; markers are never hit. Each id
	 * appears at most once, overlapping alerts all match, and no match gives an empty array.
	 */
	public final String[] getAlertIdsAt(LatLng latLng) {
		ArrayList warnings = new ArrayList(2);
		
		for (Object entry1 : shapesByAlert.entrySet()) {
			Map.Entry entry = (Map.Entry) entry1;
			String alertId = (String) entry.getKey();
			List shapes = (List) entry.getValue();
			
			boolean gotIt = false;
			// Stops at the first polygon that contains the point, so each alert id is added at
			// most once.
			for (int i = 0; !gotIt && i < shapes.size(); i++) {
				if (shapes.get(i) instanceof Polygon) {
					gotIt = GeoUtils.containsPoint(latLng, shapes.get(i));
				}
			}
			
			if (gotIt) {
				warnings.add(alertId);
			}
		}

		// The order of ids follows HashMap iteration and is unspecified.
		return (String[]) warnings.toArray(new String[warnings.size()]);
	}


	private void onMapReady(GoogleMap map) {
		this.map = map;
		
		// display only: no zoom buttons, location button or map toolbar
		UiSettings settings = map.getUiSettings();
		settings.setZoomControlsEnabled(false);
		
	    settings.setMyLocationButtonEnabled(false);
	    settings.setMapToolbarEnabled(false);
	    
	    // Covers a callback set before the map was ready; setOnMapReadyCallback covers the other
	    // order.
	    if (onMapReadyCallback != null) {
	    	onMapReadyCallback.onMapReady(map);
		}
	    
	    // Draws the warnings that earlier calls skipped because map was null.
	    updateWarnings();
	}
	

    /**
     * Holds either warnings (Alert objects) or warningIds (id strings). When both are set, getItem
     * and getCount use warnings. It supplies data and change notification to the observer.
     */
    public final class WarningAdapter extends BaseAdapter {

    	public String[] warningIds;
    	public Alert[] warnings;
        /**
         * Position of the selected alert in warnings, or -1; only setSelection changes it.
         */
        public int selectedIndex;

        @Override
        public final View getView(int position, View reuseView, ViewGroup parent) {
        	
        	Log2.root.debug("entered getView", new Object[0]);

            return null;

        }

        @Override
        public final Object getItem(int position) {
			Log2.root.debug("entered getItem", new Object[0]);
			
        	if (warnings != null) {
				Log2.root.debug("getItem - warning != null");
        		// The position must lie in 0 to getCount() minus 1; other values throw
        		// ArrayIndexOutOfBoundsException.
        		return warnings[position];
        	}
        	else if (warningIds != null) {
				Log2.root.debug("getItem - warningIds != null");
        		return warningIds[position];
        	}
			Log2.root.debug("getItem - warning == null");

			return null;
        }

        @Override
        public final int getCount() {
        	if (warnings != null) {
        		return warnings.length;
        	}
        	else if (warningIds != null) {
        		return warningIds.length;
        	}
        	return 0;
        }

        @Override
        public final long getItemId(int position) {
            // Ids equal positions, so an id names a different alert once the arrays change.
            return position;
        }

    }
    
        

	/**
	 * Runs after inflation and again from onCreate. In the layout editor it returns early and
	 * mapView stays null.
	 */
	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();
		
		if (isInEditMode()) {
			return; /* don't attempt to do anything in the layout editor */
		}
		
		Log2.root.debug("onFinishInflate", new Object[0]);
		
        
		mapView = (MapView) findViewById(R.id.map);
	}
	
	/**
	 * While not interactive, returning true takes every touch from children, including the map
	 * view, into onTouchEvent, which then declines it. While interactive, the result of super is
	 * ignored and false lets children receive touches.
	 */
	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {

		Log2.root.verbose("onInterceptTouchEvent ", new Object[0]);
		
		if (mapInteractive) {
			super.onInterceptTouchEvent(ev);
		}
		
		return !mapInteractive;
	}

	/* ignore all touches unless the map is interactive */
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		Log2.root.verbose("onTouchEvent false", new Object[0]);
		
		if (mapInteractive) {
			return super.onTouchEvent(event);
		}

		// Returns false here, so the touch passes back to the parent views.
		return mapInteractive;
	}
    
    
	/**
	 * Fires at once when the map is already ready, so callers get the map whichever order things
	 * happen in; null only clears the callback.
	 */
	public void setOnMapReadyCallback(OnMapReadyCallback callback) {
		onMapReadyCallback = callback;
		if (onMapReadyCallback != null && map != null) {
			onMapReadyCallback.onMapReady(map);
		}
	}
	
	/**
	 * Selection works only in Alert mode: with warnings null the position becomes -1 and the
	 * listener gets onNothingSelected. The listener always receives a null parent and view.
	 */
	public void setSelection(int position) {
		if (adapter != null) {
			Alert[] warnings = adapter.warnings;
			if (warnings == null) {
				position = -1;
			}
			adapter.selectedIndex = position >= 0 && position < warnings.length ? position : -1;

			if (onItemSelectedListener != null) {
				if (position >= 0) {
					onItemSelectedListener.onItemSelected(null, null, position, adapter.getItemId(position));
				}
				else {
					onItemSelectedListener.onNothingSelected(null);
				}
			}
		}
		
		// Redraws the warnings after every selection change, whether or not a listener is set.
		updateWarnings();
	}
	
	private GoogleMap getMap() { return map; }
	
	/**
	 * The adapter is cast to WarningAdapter, so any other Adapter type throws ClassCastException.
	 */
	private synchronized void setAdapter(Adapter adapter) {
		Log2.root.debug("set adapter", new Object[0]);
		
		// Detaches from the old adapter so its changes no longer reach dataObserver.
		if (this.adapter != null && dataObserver != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		
        this.adapter = (WarningAdapter) adapter;
        
        if (this.adapter != null) {
        	this.adapter.registerDataSetObserver(dataObserver);
    		// Notifies at once so the observer sees the new adapter's data without waiting for a
    		// change.
    		this.adapter.notifyDataSetChanged();
		}

	}

	
	public AdapterView.OnItemClickListener getOnItemClickListener() { return onItemClickListener; }
	public AdapterView.OnItemSelectedListener getOnItemSelectedListener() { return onItemSelectedListener; }
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) { onItemClickListener = listener; }
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) { onItemSelectedListener = listener; }
}
