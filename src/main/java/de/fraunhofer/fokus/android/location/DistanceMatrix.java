/*
 * Moshi model for a distance-matrix JSON reply. It holds a top-level status, origin and
 * destination address lists, and rows whose elements each carry a distance, a duration and a
 * status, where distance and duration are a numeric value with a text form. Fields are filled by
 * reflection through the @Json names and are read back only by the toString methods, which nest
 * Row and Element output for logging.
 */
package de.fraunhofer.fokus.android.location;

import androidx.annotation.Keep;

import com.squareup.moshi.Json;

import java.util.List;

@SuppressWarnings("unused")
public class DistanceMatrix {
    public static class Row {
        public static class Element {
            public static class Value {
                @Json(name = "value")
                @Keep
                int value;

                @Json(name = "text")
                @Keep
                String text;
            }

            @Json(name = "distance")
            @Keep
            private Value distance;

            @Json(name = "duration")
            @Keep
            private Value duration;

            @Json(name = "status")
            @Keep
            private String status;

            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder("Element{");
                // Value does not override toString, so distance and duration print in the default
                // class-and-hash form rather than as value and text; a field missing from the JSON
                // prints as null.
                sb.append("distance=").append(distance);
                sb.append(", duration=").append(duration);
                sb.append(", status='").append(status).append('\'');
                sb.append('}');
                return sb.toString();
            }
        }


        @Json(name = "elements")
        @Keep
        private List<Element> elements;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Row{");
            sb.append("elements=").append(elements);
            sb.append('}');
            return sb.toString();
        }
    }

    @Json(name = "status")
    @Keep
    private String status;

    @Json(name = "destination_addresses")
    @Keep
    private List<String> destination_addresses;

    @Json(name = "origin_addresses")
    @Keep
    private List<String> origin_addresses;

    @Json(name = "rows")
    @Keep
    private List<Row> rows;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DistanceMatrix{");
        sb.append("status='").append(status).append('\'');
        sb.append(", destination_addresses=").append(destination_addresses);
        sb.append(", origin_addresses=").append(origin_addresses);
        sb.append(", rows=").append(rows);
        sb.append('}');
        return sb.toString();
    }
}
