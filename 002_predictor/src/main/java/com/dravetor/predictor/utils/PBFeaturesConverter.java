/*
 * Encodes feature values into a ByteString under an ordered list of Schema entries and decodes
 * them back. Each schema, in list order, gets a 2-byte length prefix. When its value is non-null,
 * a payload follows: 4 bytes for int and float, 8 for long, date, timestamp and double, 2 for
 * short, boolean and char, and the UTF-8 bytes of a string. Both encoders size the whole buffer in
 * one pass, then fill it in a second. Decoding must use the schema list that encoded the bytes,
 * since fixed-width fields are read by type.
 */
package com.dravetor.predictor.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.google.protobuf.NoCopyByteString;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PBFeaturesConverter {
    /**
     * Looks up each value by schema.getName(), so map entries named by no schema are never
     * written, and a missing key is encoded like a null. Example: schemas int a and string b with
     * a=7 and b="hi" give 4 + 2 payload bytes plus two 2-byte prefixes, a 10-byte result.
     */
    public static ByteString convert(List<Schema> schemas, Map<String, Object> features){
        // The first pass only measures, summing payload sizes so the buffer is allocated once at
        // the exact length. The second pass must add the same amounts per type, or its writes
        // would overflow the buffer or leave bytes unused.
        int length = 0;
        for (Schema schema : schemas) {
            switch (schema.getType()) {
                case "int":
                case "int32":
                case "integer":
                    // Nulls add no payload here, matching the second pass, which writes just a
                    // zero prefix for them.
                    if (features.get(schema.getName()) != null) {
                        length += 4;
                    }
                    break;
                case "long":
                case "int64":
                case "bigint":
                case "date":
                case "timestamp":
                    if (features.get(schema.getName()) != null) {
                        length += 8;
                    }
                    break;
                case "float":
                    if (features.get(schema.getName()) != null) {
                        length += 4;
                    }
                    break;
                case "double":
                    if (features.get(schema.getName()) != null) {
                        length += 8;
                    }
                    break;
                case "short": // 16
                case "int16":
                case "smallint":
                    if (features.get(schema.getName()) != null) {
                        length += 2;
                    }
                    break;
                // Booleans take the same 2 bytes as char because the second pass writes them with
                // putChar.
                case "boolean":
                case "bool":
                case "char": // 16
                    if (features.get(schema.getName()) != null) {
                        length += 2;
                    }
                    break;
                case "string":
                    Object value = features.get(schema.getName());
                    if (value != null) {
                        // The limit applies to the UTF-8 byte count, not the character count,
                        // because the prefix written later holds that byte count in a signed
                        // short. For example, 20,000 three-byte characters make 60,000 bytes and
                        // are rejected.
                        int len = ((String) value).getBytes(StandardCharsets.UTF_8).length;
                        if (len > Short.MAX_VALUE) {
                            throw new IllegalArgumentException(schema.getName() + " length exceeds limit " + Short.MAX_VALUE);
                        }
                        length += len;
                    }
                    break;
                default:
                    // An unrecognized type fails in this sizing pass, before any buffer is
                    // allocated.
                    throw new IllegalArgumentException("unknown schema type " + schema.getType());
            }
        }
        // Every schema gets its 2-byte prefix whether or not it has a value, so two schemas with
        // null values still yield 4 bytes.
        length += schemas.size() * 2;

        ByteBuffer bb = ByteBuffer.allocate(length);
        for (Schema schema : schemas) {
            switch (schema.getType()) {
                case "int":
                case "int32":
                case "integer":
                    Object value = features.get(schema.getName());
                    if (value != null) {
                        bb.putShort((short) 4);
                        // The cast demands an Integer, so a Long or other Number throws
                        // ClassCastException, unlike the long, float, double and short cases,
                        // which convert through Number.
                        bb.putInt((Integer) value);
                    } else {
                        bb.putShort((short) 0);
                    }
                    break;
                case "long":
                case "int64":
                case "bigint":
                case "date":
                case "timestamp":
                    value = features.get(schema.getName());
                    if (value != null) {
                        bb.putShort((short) 8);
                        // A Date is stored as its epoch milliseconds, as in the list overload.
                        if (value instanceof Date) {
                            bb.putLong(((Date) value).getTime());
                        } else {
                            bb.putLong(((Number) value).longValue());
                        }
                    } else {
                        bb.putShort((short) 0);
                    }
                    break;
                case "float":
                    value = features.get(schema.getName());
                    if (value != null) {
                        bb.putShort((short) 4);
                        // Any Number is accepted and narrowed to float, so a Double such as 0.1 is
                        // stored as the nearest float value.
                        bb.putFloat(((Number) value).floatValue());
                    } else {
                        bb.putShort((short) 0);
                    }
                    break;
                case "double":
                    value = features.get(schema.getName());
                    if (value != null) {
                        bb.putShort((short) 8);
                        bb.putDouble(((Number) value).doubleValue());
                    } else {
                        bb.putShort((short) 0);
                    }
                    break;
                case "short": // 16
                case "int16":
                case "smallint":
                    value = features.get(schema.getName());
                    if (value != null) {
                        bb.putShort((short) 2);
                        // shortValue() keeps only the low 16 bits, so an Integer 70000 is written
                        // as 4464.
                        bb.putShort(((Number) value).shortValue());
                    } else {
                        bb.putShort((short) 0);
                    }
                    break;
                case "boolean":
                case "bool":
                    value = features.get(schema.getName());
                    if (value != null) {
                        bb.putShort((short) 2);
                        // The cast needs a Boolean; true becomes char 1 and false char 0, which
                        // the decoders map back by comparing with 1.
                        bb.putChar((boolean) value ? (char) 1 : (char) 0);
                    } else {
                        bb.putShort((short) 0);
                    }
                    break;
                case "char": // 16
                    value = features.get(schema.getName());
                    if (value != null) {
                        bb.putShort((short) 2);
                        // Needs a Character value; any other type fails the cast.
                        bb.putChar((Character) value);
                    } else {
                        bb.putShort((short) 0);
                    }
                    break;
                case "string":
                    value = features.get(schema.getName());
                    if (value != null) {
                        byte[] raw = ((String) value).getBytes(StandardCharsets.UTF_8);
                        // The cast to short cannot wrap because the sizing pass already rejected
                        // byte lengths above Short.MAX_VALUE.
                        bb.putShort((short) raw.length);
                        bb.put(raw);
                    } else {
                        bb.putShort((short) 0);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown schema type " + schema.getType());
            }
        }
        // The writes left the position at the end of the buffer; rewinding moves it back to 0 so
        // the wrapped bytes start at the first prefix.
        bb.rewind();
        return NoCopyByteString.wrap(bb);
    }

    /**
     * Uses the same layout as the map overload, but the value for schemas.get(i) is
     * features.get(i). The list must hold at least as many entries as there are schemas, or get
     * throws IndexOutOfBoundsException; extra entries are ignored, and a null entry encodes as a
     * zero prefix.
     */
    public static ByteString convert(List<Schema> schemas, List<Object> features) {
        int length = 0;
        for (int i = 0; i < schemas.size(); ++i) {
            Schema schema = schemas.get(i);
            Object value = features.get(i);
            switch (schema.getType()) {
                case "int":
                case "int32":
                case "integer":
                    if (value != null) {
                        length += 4;
                    }
                    break;
                case "long":
                case "int64":
                case "bigint":
                case "date":
                case "timestamp":
                    if (value != null) {
                        length += 8;
                    }
                    break;
                case "float":
                    if (value != null) {
                        length += 4;
                    }
                    break;
                case "double":
                    if (value != null) {
                        length += 8;
                    }
                    break;
                case "short": // 16
                case "int16":
                case "smallint":
                    if (value != null) {
                        length += 2;
                    }
                    break;
                case "boolean":
                case "bool":
                case "char": // 16
                    if (value != null) {
                        length += 2;
                    }
                    break;
                case "string":
                    if (value != null) {
                        // Applies the same UTF-8 byte limit as the map overload, checked before
                        // any allocation.
                        int len = ((String) value).getBytes(StandardCharsets.UTF_8).length;
                        if (len > Short.MAX_VALUE) {
                            throw new IllegalArgumentException(schema.getName() + " length exceeds limit " + Short.MAX_VALUE);
                        }
                        length += len;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown schema type " + schema.getType());
            }
        }
        length += schemas.size() * 2;

        Object value;
        ByteBuffer bb = ByteBuffer.allocate(length);
        for (int i = 0; i < schemas.size(); ++i) {
            Schema schema  = schemas.get(i);
            value = features.get(i);
            switch (schema.getType()) {
                case "int":
                case "int32":
                case "integer":
                    if (value != null) {
                        bb.putShort((short) 4);
                        // As in the map overload, only an Integer passes this cast.
                        bb.putInt((Integer) value);
                    } else {
                        bb.putShort((short) 0);
                    }
                    break;
                case "long":
                case "int64":
                case "bigint":
                case "date":
                case "timestamp":
                    if (value != null) {
                        bb.putShort((short) 8);
                        // A Date becomes its epoch milliseconds; any other value must be a Number.
                        if (value instanceof Date) {
                            bb.putLong(((Date) value).getTime());
                        } else {
                            bb.putLong(((Number) value).longValue());
                        }
                    } else {
                        bb.putShort((short) 0);
                    }
                    break;
                case "float":
                    if (value != null) {
                        bb.putShort((short) 4);
                        bb.putFloat(((Number) value).floatValue());
                    } else {
                        bb.putShort((short) 0);
                    }
                    break;
                case "double":
                    if (value != null) {
                        bb.putShort((short) 8);
                        bb.putDouble(((Number) value).doubleValue());
                    } else {
                        bb.putShort((short) 0);
                    }
                    break;
                case "short": // 16
                case "int16":
                case "smallint":
                    if (value != null) {
                        bb.putShort((short) 2);
                        bb.putShort(((Number) value).shortValue());
                    } else {
                        bb.putShort((short) 0);
                    }
                    break;
                case "boolean":
                case "bool":
                    if (value != null) {
                        bb.putShort((short) 2);
                        bb.putChar((boolean) value ? (char) 1 : (char) 0);
                    } else {
                        bb.putShort((short) 0);
                    }
                    break;
                case "char": // 16
                    if (value != null) {
                        bb.putShort((short) 2);
                        bb.putChar((Character) value);
                    } else {
                        bb.putShort((short) 0);
                    }
                    break;
                case "string":
                    if (value != null) {
                        byte[] raw = ((String) value).getBytes(StandardCharsets.UTF_8);
                        bb.putShort((short) raw.length);
                        bb.put(raw);
                    } else {
                        bb.putShort((short) 0);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown schema type " + schema.getType());
            }
        }
        // Rewinds before wrapping, for the same reason as in the map overload.
        bb.rewind();
        return NoCopyByteString.wrap(bb);
    }

    /**
     * Reads one prefix per schema in list order. A zero prefix means the value was null or absent
     * when encoded, and no key is put, so the map holds only non-null fields. Fixed-width fields
     * are read by type, and the prefix is only tested for being positive, so a schema list that
     * differs from the encoding one in order or type misreads every later byte.
     */
    public static Map<String, Object> convertAsMap(List<Schema> schemas, ByteString raw) {
        Map<String, Object> features = Maps.newHashMapWithExpectedSize(schemas.size());
        // Takes a read-only view, so decoding cannot change raw.
        ByteBuffer bb = raw.asReadOnlyByteBuffer();
        for (Schema schema : schemas) {
            int len = bb.getShort();
            if (len > 0) {
                switch (schema.getType()) {
                    case "int":
                    case "int32":
                    case "integer":
                        // The decoded boxed types follow the schema type: Integer, Long, Float,
                        // Double, Short, Boolean, Character or String.
                        features.put(schema.getName(), bb.getInt());
                        break;
                    case "long":
                    case "int64":
                    case "bigint":
                    case "date":
                    case "timestamp":
                        // Dates and timestamps come back as Long epoch milliseconds, not as Date.
                        features.put(schema.getName(), bb.getLong());
                        break;
                    case "float":
                        features.put(schema.getName(), bb.getFloat());
                        break;
                    case "double":
                        features.put(schema.getName(), bb.getDouble());
                        break;
                    case "short": // 16
                    case "int16":
                    case "smallint":
                        features.put(schema.getName(), bb.getShort());
                        break;
                    case "boolean":
                    case "bool":
                        // Only char 1 gives true; any other non-zero char decodes as false.
                        features.put(schema.getName(), bb.getChar() == 1);
                        break;
                    case "char": // 16
                        features.put(schema.getName(), bb.getChar());
                        break;
                    case "string":
                        // For strings the prefix is the payload's UTF-8 byte count, so exactly len
                        // bytes are consumed, leaving the buffer at the next field's prefix.
                        byte[] bytes = new byte[len];
                        for (int i = 0; i < len; ++i) {
                            bytes[i] = bb.get();
                        }
                        features.put(schema.getName(), new String(bytes, StandardCharsets.UTF_8));
                        break;
                    // Reached only when the prefix is positive; an unknown type whose prefix is 0
                    // is skipped without error.
                    default:
                        throw new IllegalArgumentException("unknown schema type " + schema.getType());
                }
            }
        }

        return features;
    }

    /**
     * Follows the same reading rules as convertAsMap, but yields one entry per schema in schema
     * order. Index i therefore matches schemas.get(i), and the result can be passed back to the
     * list encoder.
     */
    public static List<Object> convertAsList(List<Schema> schemas, ByteString raw) {
        List<Object> features = Lists.newArrayListWithCapacity(schemas.size());
        ByteBuffer bb = raw.asReadOnlyByteBuffer();
        for (Schema schema : schemas) {
            // The prefix is read as a signed short; lengths written by the encoders here stay
            // within 0..Short.MAX_VALUE, so it is never negative for such input.
            int len = bb.getShort();
            if (len > 0) {
                switch (schema.getType()) {
                    case "int":
                    case "int32":
                    case "integer":
                        features.add(bb.getInt());
                        break;
                    case "long":
                    case "int64":
                    case "bigint":
                    case "date":
                    case "timestamp":
                        features.add(bb.getLong());
                        break;
                    case "float":
                        features.add(bb.getFloat());
                        break;
                    case "double":
                        features.add(bb.getDouble());
                        break;
                    case "short": // 16
                    case "int16":
                    case "smallint":
                        features.add(bb.getShort());
                        break;
                    case "boolean":
                    case "bool":
                        features.add(bb.getChar() == 1);
                        break;
                    case "char": // 16
                        features.add(bb.getChar());
                        break;
                    case "string":
                        byte[] bytes = new byte[len];
                        for (int i = 0; i < len; ++i) {
                            bytes[i] = bb.get();
                        }
                        features.add(new String(bytes, StandardCharsets.UTF_8));
                        break;
                    default:
                        throw new IllegalArgumentException("unknown schema type " + schema.getType());
                }
            } else {
                // A zero prefix adds a null placeholder so later values keep their positions,
                // whereas convertAsMap leaves the key out.
                features.add(null);
            }
        }

        return features;
    }
}
