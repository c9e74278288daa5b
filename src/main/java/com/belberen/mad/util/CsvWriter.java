/*
 * Writes rows of quoted, comma-separated fields to a Writer. A flag remembers whether the next
 * field starts a line, so a delimiter goes before every field but the first. Nothing is flushed or
 * closed here.
 */
package com.belberen.mad.util;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

public class CsvWriter {
    public CsvWriter(Writer writer) {
        _writer = writer;
    }
    
    public void writeValue(Object value) throws IOException {
        if(_lineBeginning) {
            _lineBeginning = false;
        } else {
            _writer.write(_delimiter);
        }
        // null gives an empty field with no quotes; inner quotes are doubled, so a"b is written as
        // "a""b".
        if(value != null) {
            _writer.write('"');
            _writer.write(String.valueOf(value).replaceAll("\"", "\"\""));
            _writer.write('"');
        }
    }
    
    public void writeValue(Map<?, ?> map) throws IOException {
        writeValue(map.entrySet());
    }
    
    /**
     * Joins the elements' string forms with commas into a single quoted field, so [1, 2] is
     * written as "1,2"; an empty iterable gives "". Map entries also go through here.
     */
    public void writeValue(Iterable<?> iter) throws IOException {
        StringBuilder builder = new StringBuilder();
        Iterator<?> iterator = iter.iterator();
        boolean first = true;
        while (iterator.hasNext()) {
            if (first) {
                first = false;
            } else {
                builder.append(',');
            }
            Object value = iterator.next();
            builder.append(value);
        }
        writeValue(builder.toString());
    }
    
    public void writeEndLine() throws IOException {
        _writer.write('\n');
        _lineBeginning = true;
    }
    
    private boolean _lineBeginning = true;
    
    private final char _delimiter = ',';
    
    private final Writer _writer;
}
