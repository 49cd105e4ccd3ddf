/*
 * Plain data holders that Jackson turns into the JSON body of a statistics answer. A Report wraps
 * a list of TypeReports. Each TypeReport tags one statistics type and granularity and holds a list
 * of DataElements, and each DataElement is one count or one time-stamped point. Callers build the
 * tree with the constructors and add methods. The lists start empty, so a report with nothing
 * added serializes with empty arrays rather than nulls, and the public fields let Jackson read and
 * write them directly.
 */
package com.hp.sdn.app.sentinel.rs.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.hp.sdn.app.sentinel.json.ISODatetimeDeserializer;
import com.hp.sdn.app.sentinel.json.ISODatetimeSerializer;
import com.hp.sdn.app.sentinel.rest.StatisticsResource;

import java.util.LinkedList;
import java.util.List;

public interface JsonStatisticsResource {

    /**
     * Contains a series of typed reports that make up a statistics request.
     */
    final class Report {
        /**
         * Kept in insertion order; both add methods append, and duplicate entries are kept.
         */
        public List<TypeReport> statistics = new LinkedList<>();

        public void addTypeReport(final TypeReport typeReport) {
            statistics.add(typeReport);
        }

        public void addAllTypeReports(final List<TypeReport> typeReports) {
            statistics.addAll(typeReports);
        }
    }

    /**
     * Contains data specific to a specific statistics type and granularity.
     */
    final class TypeReport {
        
        @edu.umd.cs.findbugs.annotations.SuppressWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
        public StatisticsResource.Type type;
        @edu.umd.cs.findbugs.annotations.SuppressWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
        public StatisticsResource.Granularity granularity;
        public List<DataElement> data = new LinkedList<>();
        /**
         * Left out of the JSON when null, so a report built without setId carries no id key.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @edu.umd.cs.findbugs.annotations.SuppressWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
        public String id;
        @edu.umd.cs.findbugs.annotations.SuppressWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
        public String name;

        /**
         * Leaves type, granularity, id and name null; only the two-argument constructor sets type
         * and granularity.
         */
        TypeReport() {
        }
        
        public TypeReport(final StatisticsResource.Type type, final StatisticsResource.Granularity granularity) {
            this.type = type;
            this.granularity = granularity;
        }

        public void addData(final DataElement el) {
            data.add(el);
        }
        
        public void setId(final String id) {
            this.id = id;
        }

        public void setName(final String name) {
            this.name = name;
        }
    }

    /**
     * Represents a single aggregate count.
     */
    final class DataElement {
        @edu.umd.cs.findbugs.annotations.SuppressWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
        public String id;
        @edu.umd.cs.findbugs.annotations.SuppressWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
        public String name;
        @edu.umd.cs.findbugs.annotations.SuppressWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
        public long count;
        /**
         * Written and read through the ISO datetime codecs and omitted when null; only the two
         * constructors that take a timestamp set it, so elements from the others have no timestamp
         * key.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL) @JsonSerialize(using = ISODatetimeSerializer.class) @JsonDeserialize(using = ISODatetimeDeserializer.class)
        @edu.umd.cs.findbugs.annotations.SuppressWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
        public Long timestamp;

        public DataElement() {
        }
        
        /**
         * Count-by-name form; id and timestamp stay null, so no timestamp key is written.
         */
        public DataElement(final String name, final long count) {
            this.name = name;
            this.count = count;
        }

        public DataElement(final String id, final String name, final long count) {
            this.id = id;
            this.name = name;
            this.count = count;
        }

        public DataElement(long timestamp, final long count) {
            this.timestamp = timestamp;
            this.count = count;
        }

        /**
         * Marks a named point in time; count stays 0 because it is a primitive with no value
         * given.
         */
        public DataElement(final long timestamp, String name) {
            this.name = name;
            this.timestamp = timestamp;
        }
    }
}
