/*
 * Encodes a YasStruct or YasArray into one byte buffer. serializeObject turns each attribute or
 * element value into a length-prefixed field according to its type code, and buildData joins those
 * fields after a 20-byte header that holds a field count and the toid. serialize runs that path
 * and records the final write position; getEncodedData and getDataLen then read the result. The
 * buffer and the write offset are instance state, so each serialize call replaces the previous
 * result.
 */
package com.velvano.udt;

import com.velvano.Session;
import com.velvano.exception.YasState;
import com.velvano.jdbc.YasBlob;
import com.velvano.jdbc.YasClob;
import com.velvano.jdbc.YasRowID;
import com.velvano.jdbc.YasSQLXML;
import com.velvano.jdbc.YasTypes;
import com.velvano.jdbc.exception.SQLError;
import com.velvano.jdbc.exception.YasException;
import com.velvano.json.YasonFactory;
import com.velvano.json.YasonParser;
import com.velvano.json.YasonValue;
import com.velvano.protocol.InternalTimeStamp;
import com.velvano.protocol.TypeConverter;
import com.velvano.util.ByteConverter;
import com.velvano.util.CharacterSet;
import com.velvano.util.Messages;
import com.velvano.util.YasTime;
import com.velvano.util.YasTimestamp;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.RowId;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Period;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class YasUdtSerializer {
    /**
     * encodeArray writes this into header byte 2; buildData leaves that byte zero for structs.
     */
    private static final byte UDT_ARRAY_TYPE_FLAG = 16;
    /**
     * Next write position in encodedData. After buildData it equals the number of bytes written,
     * and serialize and getEncodedData rely on that.
     */
    private int offset = 0;
    /**
     * buildData allocates this with exactly 20 header bytes plus the field bytes; it is null until
     * the first serialize call.
     */
    private byte[] encodedData = null;
    private Blob blob = null;
    /**
     * Key passed to CharacterSet.getCharSet whenever text is turned into bytes.
     */
    private static final short CHARSET = 0;
    /**
     * Copy of offset taken at the end of serialize.
     */
    private int realDataLen = 0;
    private boolean asLob = false;
    private Session session;
    /**
     * Created on first use in encodeBlobValue and reused after that.
     */
    private YasonFactory yasonFactory;

    /**
     * buildData resets this to false on every serialize.
     */
    public boolean isAsLob() {
        return asLob;
    }

    public Blob getBlob() {
        return blob;
    }

    /**
     * Needed before encoding JSON values, SQLXML or String values for SQLXML columns, and STRUCT
     * values given as SQLData, because those paths call the session.
     */
    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Writes a short length prefix. Values 0 to 252 fit in one byte. Anything larger becomes the
     * marker -3 (0xFD) followed by a two-byte length, so 300 takes 3 bytes. Lengths above what
     * int2 holds are not range-checked here.
     */
    private byte[] encodeLength(int length) {
        byte[] buffer;
        if (length <= 252) {
            buffer = new byte[1];
            buffer[0] = (byte) (length & 0xFF);
        } else {
            buffer = new byte[3];
            buffer[0] = -3;
            ByteConverter.int2(buffer, 1, length);
        }
        return buffer;
    }

    /**
     * Longer length prefix, used for LOB locators and nested UDT bodies. Up to 250 fits in one
     * byte. 251 to 32766 becomes marker -5 plus two bytes, so 300 takes 3 bytes. 32767 and above
     * becomes marker -4 plus four bytes, so 40000 takes 5 bytes. Lengths 251 and 252 take 3 bytes
     * here but 1 byte in encodeLength.
     */
    private byte[] encodeLongLength(int length) {
        byte[] buffer;
        if (length <= 250) {
            buffer = new byte[1];
            buffer[0] = (byte) (length & 0xFF);
        } else if (length < 32767) {
            buffer = new byte[3];
            buffer[0] = -5;
            ByteConverter.int2(buffer, 1, length);
        } else {
            buffer = new byte[5];
            buffer[0] = -4;
            ByteConverter.int4(buffer, 1, length);
        }
        return buffer;
    }

    /**
     * The null marker is one byte with every bit set (0xFF). Both length encoders send lengths
     * above 252 to a multi-byte form, so a one-byte length never equals this marker.
     */
    private byte[] encodeNull() {
        byte[] buffer = new byte[1];
        buffer[0] = (byte) (~0);
        return buffer;
    }

    /**
     * Reads the stream in 2048-byte chunks and widens each byte to the char with the same code (0
     * to 255). It then re-encodes that text through encodeString. A read that returns 0 or -1 ends
     * the loop. An IOException becomes a SQLException with the IO_ERROR state.
     */
    private byte[] encodeStream(InputStream data) throws YasException {
        try {
            byte[] buf = new byte[2048];
            StringBuilder strVal = new StringBuilder();
            int readLen;
            while ((readLen = data.read(buf)) > 0) {
                for (int i = 0; i < readLen; i++) {
                    strVal.append((char) (buf[i] & 0xFF));
                }
            }
            return encodeString(strVal.toString());
        } catch (IOException e) {
            throw SQLError.createSQLException(e.getMessage(), YasState.IO_ERROR);
        }
    }

    /**
     * Converts the text with the CHARSET character set and prefixes the byte count, not the char
     * count. A string whose encoding takes 3 bytes comes out as 4 bytes: [3, b0, b1, b2].
     */
    private byte[] encodeString(String data) {
        byte[] strBytes = data.getBytes(CharacterSet.getCharSet(CHARSET));
        byte[] lengthBytes = encodeLength(strBytes.length);
        byte[] tmp = new byte[lengthBytes.length + strBytes.length];
        System.arraycopy(lengthBytes, 0, tmp, 0, lengthBytes.length);
        System.arraycopy(strBytes, 0, tmp, lengthBytes.length, strBytes.length);
        return tmp;
    }

    /**
     * bigDecimalToBytes fills a buffer of the largest possible decimal size and returns how many
     * bytes it used. Only those len bytes are copied after the length prefix.
     */
    private byte[] encodeDecimal(BigDecimal data) throws SQLException {
        byte[] buf = new byte[ByteConverter.MAX_DECIMAL_BYTES];
        int len = ByteConverter.bigDecimalToBytes(buf, 0, data);
        byte[] lenBytes = encodeLength(len);
        byte[] tmp = new byte[len + lenBytes.length];
        System.arraycopy(lenBytes, 0, tmp, 0, lenBytes.length);
        System.arraycopy(buf, 0, tmp, lenBytes.length, len);
        return tmp;
    }

    /**
     * Always two bytes: the length 1, then the value.
     */
    private byte[] encodeByte(byte data) {
        byte[] lengthBytes = encodeLength(1);
        byte[] tmp = new byte[1 + lengthBytes.length];
        System.arraycopy(lengthBytes, 0, tmp, 0, lengthBytes.length);
        tmp[lengthBytes.length] = data;
        return tmp;
    }

    /**
     * true becomes [1, 1] and false becomes [1, 0].
     */
    private byte[] encodeBoolean(boolean data) {
        if (data) {
            return encodeByte((byte) 1);
        } else {
            return encodeByte((byte) 0);
        }
    }

    /**
     * Three bytes: the length 2, then the value written by ByteConverter.int2.
     */
    private byte[] encodeShort(short data) {
        byte[] lengthBytes = encodeLength(2);
        byte[] tmp = new byte[2 + lengthBytes.length];
        System.arraycopy(lengthBytes, 0, tmp, 0, lengthBytes.length);
        ByteConverter.int2(tmp, lengthBytes.length, data);
        return tmp;
    }

    /**
     * Five bytes: the length 4, then the value written by int4.
     */
    private byte[] encodeInt(int data) {
        byte[] lengthBytes = encodeLength(4);
        byte[] tmp = new byte[4 + lengthBytes.length];
        System.arraycopy(lengthBytes, 0, tmp, 0, lengthBytes.length);
        ByteConverter.int4(tmp, lengthBytes.length, data);
        return tmp;
    }

    /**
     * Accepts a Period, or a String parsed with Period.parse such as "P1Y2M". Only years and
     * months are kept: toTotalMonths gives 1 * 12 + 2 = 14, and any days part is ignored. The
     * month count is cast to int and written as four bytes after the length 4.
     */
    private byte[] encodeIntervalYM(Object data) throws YasException {
        Period period;
        if (data instanceof String) {
            period = Period.parse(data.toString());
        } else if (data instanceof Period ) {
            period = (Period ) data;
        } else {
            throw SQLError.transformException(data.getClass().getName(), "TIMESTAMP_WITH_TIMEZONE");
        }
        byte[] lengthBytes = encodeLength(4);
        byte[] tmpBuffer = new byte[4 + lengthBytes.length];
        System.arraycopy(lengthBytes, 0, tmpBuffer, 0, lengthBytes.length);
        ByteConverter.int4(tmpBuffer, lengthBytes.length, (int) period.toTotalMonths());
        return tmpBuffer;
    }

    /**
     * Accepts a Duration, or a String parsed with Duration.parse, and writes it as whole
     * microseconds in eight bytes. For example, "PT1.5S" gives 1,500,000,000 nanos / 1000 =
     * 1,500,000. The integer division drops digits below a microsecond.
     */
    private byte[] encodeIntervalDS(Object data) throws YasException {
        Duration duration;
        if (data instanceof String) {
            duration = Duration.parse(data.toString());
        } else if (data instanceof Duration ) {
            duration = (Duration ) data;
        } else {
            throw SQLError.transformException(data.getClass().getName(), "DsInterval");
        }
        byte[] lengthBytes = encodeLength(8);
        byte[] tmpBuffer = new byte[8 + lengthBytes.length];
        System.arraycopy(lengthBytes, 0, tmpBuffer, 0, lengthBytes.length);
        ByteConverter.int8(tmpBuffer, lengthBytes.length, duration.toNanos() / 1000);
        return tmpBuffer;
    }

    /**
     * Nine bytes: the length 8, then the value written by int8.
     */
    private byte[] encodeLong(long data) {
        byte[] lengthBytes = encodeLength(8);
        byte[] tmp = new byte[8 + lengthBytes.length];
        System.arraycopy(lengthBytes, 0, tmp, 0, lengthBytes.length);
        ByteConverter.int8(tmp, lengthBytes.length, data);
        return tmp;
    }

    /**
     * Five bytes: the length 4, then the value written by float4.
     */
    private byte[] encodeFloat(float data) {
        byte[] lengthBytes = encodeLength(4);
        byte[] tmp = new byte[4 + lengthBytes.length];
        System.arraycopy(lengthBytes, 0, tmp, 0, lengthBytes.length);
        ByteConverter.float4(tmp, lengthBytes.length, data);
        return tmp;
    }

    /**
     * Nine bytes: the length 8, then the value written by float8.
     */
    private byte[] encodeDouble(double data) {
        byte[] lengthBytes = encodeLength(8);
        byte[] tmp = new byte[8 + lengthBytes.length];
        System.arraycopy(lengthBytes, 0, tmp, 0, lengthBytes.length);
        ByteConverter.float8(tmp, lengthBytes.length, data);
        return tmp;
    }

    /**
     * Only byte[] values are accepted. Anything else raises the transform error, naming the
     * value's class.
     */
    private byte[] encodeBytes(Object data) throws YasException {
        if (data instanceof byte[]) {
            return encodeBytesRange((byte[]) data, 0, ((byte[]) data).length);
        } else {
            throw SQLError.transformException(data.getClass().getName(), "bytes");
        }
    }

    /**
     * Copies length bytes from startPos after a short length prefix, so a 300-byte array yields 3
     * + 300 = 303 bytes.
     */
    private byte[] encodeBytesRange(byte[] bytes, int startPos, int length) {
        byte[] lengthBytes = encodeLength(length);
        byte[] tmp = new byte[lengthBytes.length + length];
        System.arraycopy(lengthBytes, 0, tmp, 0, lengthBytes.length);
        System.arraycopy(bytes, startPos, tmp, lengthBytes.length, length);
        return tmp;
    }

    /**
     * Packs the millisecond instant and the sub-second part into one long through
     * InternalTimeStamp. The fraction is cut to microseconds, so nanos of 123456789 give a
     * fraction of 123456. The long is written as the length 8 plus eight bytes, nine bytes in all.
     */
    private byte[] encodeTimestamp(Timestamp data) {
        InternalTimeStamp timestamp = new InternalTimeStamp();
        timestamp.setDateAndTime(data.getTime());
        timestamp.setFraction(data.getNanos() / 1000);
        long bytes = InternalTimeStamp.transTimeStampToValue(timestamp);

        byte[] lengthBytes = encodeLength(8);
        byte[] tmpBuffer = new byte[8 + lengthBytes.length];
        System.arraycopy(lengthBytes, 0, tmpBuffer, 0, lengthBytes.length);
        ByteConverter.int8(tmpBuffer, lengthBytes.length, bytes);
        return tmpBuffer;
    }

    /**
     * An OffsetDateTime is reduced to its local date and time, so its offset is not written. A
     * YasTimestamp is encoded as it is.
     */
    private byte[] encodeTimestampTz(Object data) throws YasException {
        if (data instanceof OffsetDateTime) {
            return encodeTimestamp(Timestamp.valueOf(((OffsetDateTime) data).toLocalDateTime()));
        } else if (data instanceof YasTimestamp) {
            return encodeTimestamp((YasTimestamp) data);
        } else {
            throw SQLError.transformException(data.getClass().getName(), "TIMESTAMP_WITH_TIMEZONE");
        }
    }

    /**
     * setTime takes the millisecond value. The microsecond fraction is set only for YasTime, so a
     * plain Time gets no explicit fraction.
     */
    private byte[] encodeTime(Time data) {
        InternalTimeStamp timestamp = new InternalTimeStamp();
        timestamp.setTime(data.getTime());
        if (data instanceof YasTime) {
            timestamp.setFraction(((YasTime) data).getNanos() / 1000);
        }
        long bytes = InternalTimeStamp.transTimeToValue(timestamp);

        byte[] lengthBytes = encodeLength(8);
        byte[] tmpBuffer = new byte[8 + lengthBytes.length];
        System.arraycopy(lengthBytes, 0, tmpBuffer, 0, lengthBytes.length);
        ByteConverter.int8(tmpBuffer, lengthBytes.length, bytes);
        return tmpBuffer;
    }

    /**
     * Both accepted forms keep only the local time of day. Time.valueOf(LocalTime) keeps hours,
     * minutes and seconds, so neither the offset nor any fraction of a second is written. The
     * result is a plain Time, so encodeTime sets no fraction.
     */
    private byte[] encodeTimeTz(Object data) throws YasException {
        if (data instanceof OffsetDateTime) {
            return encodeTime(Time.valueOf(((OffsetDateTime) data).toLocalDateTime().toLocalTime()));
        } else if (data instanceof OffsetTime) {
            return encodeTime(Time.valueOf(((OffsetTime) data).toLocalTime()));
        } else {
            throw SQLError.transformException(data.getClass().getName(), "TIME_WITH_TIMEZONE");
        }
    }

    /**
     * Uses the same packing as encodeTimestamp but sets no fraction.
     */
    private byte[] encodeDate(Date value) {
        InternalTimeStamp timestamp = new InternalTimeStamp();
        timestamp.setDateAndTime(value.getTime());
        long bytes = InternalTimeStamp.transTimeStampToValue(timestamp);

        byte[] lengthBytes = encodeLength(8);
        byte[] tmpBuffer = new byte[8 + lengthBytes.length];
        System.arraycopy(lengthBytes, 0, tmpBuffer, 0, lengthBytes.length);
        ByteConverter.int8(tmpBuffer, lengthBytes.length, bytes);
        return tmpBuffer;
    }

    /**
     * Only a YasRowID can be encoded, because its raw bytes are what gets written. Any other RowId
     * fails with DATA_ERROR.
     */
    private byte[] encodeRowId(RowId data) throws SQLException {
        if (!(data instanceof YasRowID)) {
            throw  SQLError.createSQLException("invalid rowid", YasState.DATA_ERROR);
        }
        byte[] rowId = ((YasRowID) data).getRowIdBytes();
        byte[] lengthBytes = encodeLength(rowId.length);
        byte[] tmpBuffer = new byte[rowId.length + lengthBytes.length];
        System.arraycopy(lengthBytes, 0, tmpBuffer, 0, lengthBytes.length);
        System.arraycopy(rowId, 0, tmpBuffer, lengthBytes.length, rowId.length);
        return tmpBuffer;
    }

    /**
     * Creates a new LOB through the session and fills it according to the value's form: a
     * YasonValue's binary data, a raw byte array, a stream copied in chunks, or anything else cast
     * to text and parsed as JSON. The LOB locator, not the content, is what gets written, behind a
     * short length prefix.
     */
    private byte[] encodeBlobValue(Object data) throws SQLException {
        YasBlob realData = session.createBlob();
        if (data instanceof YasonValue) {
            realData.setBytes(1, ((YasonValue) data).getBinaryData());
        } else if (data instanceof byte[]) {
            realData.setBytes(1, (byte[]) data);
        } else if (data instanceof InputStream) {
            try {
                // LOB positions are 1-based. Chunks land at 1, 2049, 4097 and so on, with writePos
                // moving by the bytes actually read.
                int writePos = 1;
                byte[] buf = new byte[2048];
                int readLen = 0;
                while ((readLen = ((InputStream) data).read(buf)) > 0) {
                    realData.setBytes(writePos, Arrays.copyOfRange(buf, 0, readLen));
                    writePos += readLen;
                }
            } catch (IOException e) {
                throw SQLError.createSQLException(e.getMessage(), YasState.IO_ERROR);
            }
        } else {
            if (yasonFactory == null) {
                yasonFactory = new YasonFactory();
            }
            // any other value is taken as JSON text (type code 3009)
            YasonParser parser = yasonFactory.createJsonTextParser(new StringReader(TypeConverter.castToString(data, 3009)));
            // next() moves the parser to its first value, which getValue then returns.
            parser.next();
            realData.setBytes(1, parser.getValue().getBinaryData());
        }

        // This locator takes encodeLength, while encodeBlob and encodeClob use encodeLongLength.
        byte[] encodedData = realData.getLobLocator();
        byte[] lengthBytes = encodeLength(encodedData.length);
        byte[] tmpBuffer = new byte[encodedData.length + lengthBytes.length];
        System.arraycopy(lengthBytes, 0, tmpBuffer, 0, lengthBytes.length);
        System.arraycopy(encodedData, 0, tmpBuffer, lengthBytes.length, encodedData.length);
        return tmpBuffer;
    }

    /**
     * SQLXML and String content is written into a new session LOB, while an existing Clob is used
     * as it is; only the locator is written. The SQLXML and Clob branches cast to YasSQLXML and
     * YasClob, so other implementations of those interfaces throw ClassCastException.
     */
    private byte[] encodeClobValue(Object data) throws SQLException {
        byte[] encodedData;
        if (data instanceof SQLXML) {
            YasClob realData = session.createClob();
            realData.setString(1, ((YasSQLXML) data).getString());
            encodedData = realData.getLobLocator();
        } else if (data instanceof  Clob) {
            encodedData = ((YasClob) data).getLobLocator();
        } else if (data instanceof String) {
            YasClob realData = session.createClob();
            realData.setString(1, (String) data);
            encodedData = realData.getLobLocator();
        } else {
            throw SQLError.transformException(data.getClass().getName(), "SQLXML");
        }
        byte[] lengthBytes = encodeLength(encodedData.length);
        byte[] tmpBuffer = new byte[encodedData.length + lengthBytes.length];
        System.arraycopy(lengthBytes, 0, tmpBuffer, 0, lengthBytes.length);
        System.arraycopy(encodedData, 0, tmpBuffer, lengthBytes.length, encodedData.length);
        return tmpBuffer;
    }

    /**
     * Writes the locator of an existing LOB with the long length prefix; the LOB content is not
     * copied.
     */
    private byte[] encodeBlob(YasBlob data) {
        byte[] encodedData = data.getLobLocator();
        byte[] lengthBytes = encodeLongLength(encodedData.length);
        byte[] tmpBuffer = new byte[encodedData.length + lengthBytes.length];
        System.arraycopy(lengthBytes, 0, tmpBuffer, 0, lengthBytes.length);
        System.arraycopy(encodedData, 0, tmpBuffer, lengthBytes.length, encodedData.length);
        return tmpBuffer;
    }

    /**
     * Uses the same layout as encodeBlob, for a character LOB.
     */
    private byte[] encodeClob(YasClob data) {
        byte[] encodedData = data.getLobLocator();
        byte[] lengthBytes = encodeLongLength(encodedData.length);
        byte[] tmpBuffer = new byte[encodedData.length + lengthBytes.length];
        System.arraycopy(lengthBytes, 0, tmpBuffer, 0, lengthBytes.length);
        System.arraycopy(encodedData, 0, tmpBuffer, lengthBytes.length, encodedData.length);
        return tmpBuffer;
    }

    /**
     * Embeds a nested struct or array: its serial data without the first two bytes, prefixed with
     * encodeLongLength of the remaining size. Serial data of 30 bytes becomes 28 bytes behind a
     * one-byte length, 29 bytes in all.
     */
    private byte[] encodeUdt(AbstractUDT data) throws SQLException {
        byte[] encodedData = data.getSerialData();
        int realLength = encodedData.length - 2;
        byte[] lengthBytes = encodeLongLength(realLength);
        byte[] tmpBuffer = new byte[realLength + lengthBytes.length];
        System.arraycopy(lengthBytes, 0, tmpBuffer, 0, lengthBytes.length);
        System.arraycopy(encodedData, 2, tmpBuffer, lengthBytes.length, realLength);
        return tmpBuffer;
    }

    /**
     * Turns one attribute or element value into its field bytes. A null value becomes the single
     * null byte, whatever the type. Otherwise the type code is mapped through YasTypes.getSQLType,
     * converted through TypeConverter where needed, and passed to the matching encoder. Several
     * branches cast directly (NCHAR strings, BLOB, CLOB, ROWID, ARRAY), so a value of another
     * class throws ClassCastException. An unmapped code throws an INVALID_PARAMETER_TYPE error.
     */
    protected byte[] serializeObject(int type, Object value) throws SQLException {
        byte[] data;
        if (value == null) {
            return encodeNull();
        }
        int sqlType = YasTypes.getSQLType(type);
        switch (sqlType) {
            case Types.LONGNVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
                data = encodeString((String) value);
                break;
            case  Types.CHAR:
            case  Types.VARCHAR:
                // A stream is read to its end and sent as text; any other value is converted to a
                // string first.
                if (value instanceof InputStream) {
                    data = encodeStream((InputStream) value);
                } else {
                    data = encodeString(TypeConverter.castToString(value, sqlType));
                }
                break;
            case  Types.LONGVARCHAR:
                if (value instanceof InputStream) {
                    data = encodeStream((InputStream) value);
                } else {
                    data = encodeString(TypeConverter.castToString(value, sqlType));
                }
                break;
            case  Types.TINYINT:
                // The int from castToInt is narrowed by the cast, so only its low 8 bits are kept:
                // 300 becomes 44. The SMALLINT branch below keeps the low 16 bits in the same way.
                data = encodeByte((byte) TypeConverter.castToInt(value, sqlType));
                break;
            case  Types.SMALLINT:
                data = encodeShort((short) TypeConverter.castToInt(value, sqlType));
                break;
            case  Types.INTEGER:
                data = encodeInt(TypeConverter.castToInt(value, sqlType));
                break;
            case  Types.BIGINT:
                data = encodeLong(TypeConverter.castToLong(value, sqlType));
                break;
            case  Types.REAL:
                data = encodeFloat(TypeConverter.castToFloat(value, sqlType));
                break;
            case  Types.FLOAT:
            case  Types.DOUBLE:
                data = encodeDouble(TypeConverter.castToDouble(value, sqlType));
                break;
            case  Types.NUMERIC:
            case  Types.DECIMAL:
                data = encodeDecimal(TypeConverter.castToBigDecimal(value, -1, sqlType));
                break;
            case  Types.BOOLEAN:
                data = encodeBoolean(TypeConverter.castToBoolean(value));
                break;
            case  Types.DATE:
                data = encodeDate(TypeConverter.castToDate(value));
                break;
            case  Types.TIME:
                data = encodeTime(TypeConverter.castToTime(value));
                break;
            case Types.TIME_WITH_TIMEZONE:
                data = encodeTimeTz(value);
                break;
            case Types.TIMESTAMP_WITH_TIMEZONE:
                data = encodeTimestampTz(value);
                break;
            case  Types.TIMESTAMP:
                data = encodeTimestamp(TypeConverter.castToTimeStamp(value));
                break;
            case Types.BIT:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                data = encodeBytes(value);
                break;
            case  Types.BLOB:
                // BLOB and CLOB values must already be driver LOBs, since only their locators are
                // written.
                data = encodeBlob((YasBlob) value);
                break;
            case  3009: // JSON
                // A JSON value is stored as a new binary LOB built by encodeBlobValue.
                data = encodeBlobValue(value);
                break;
            case  Types.CLOB:
            case  Types.NCLOB:
                data = encodeClob((YasClob) value);
                break;
            case Types.SQLXML:
                data = encodeClobValue(value);
                break;
            case  Types.ROWID:
                data = encodeRowId((RowId) value);
                break;
            case  Types.STRUCT:
                // A user SQLData object is first turned into a YasStruct using the session's
                // connection.
                if (value instanceof SQLData) {
                    YasStruct struct = YasStruct.toYasStruct((SQLData) value, session.getConnection());
                    data = encodeUdt(struct);
                } else {
                    data = encodeUdt((AbstractUDT) value);
                }
                break;
            case  Types.ARRAY:
                data = encodeUdt((AbstractUDT) value);
                break;
            case 3001: // interval year to month
                data = encodeIntervalYM(value);
                break;
            case 3002: // interval day to second
                data = encodeIntervalDS(value);
                break;
            default:
                throw SQLError.createSQLException(Messages.get("Unsupported SQL Types Code: {0}", sqlType), YasState.INVALID_PARAMETER_TYPE);
        }
        return data;
    }

    /**
     * Attribute i is encoded with the descriptor's i-th type, so the descriptor must list at least
     * as many types as there are attribute values. All attributes are encoded before buildData
     * runs, because buildData needs their total length to size the buffer, and it resets offset.
     */
    private void encodeStruct(YasStruct data) throws SQLException {
        Object[] attrValues = data.getAttributes();
        YasTypeDescriptor descriptor = data.getTypeDescriptor();
        int encodeDataLen = 0;
        List<Integer> attrTypes = descriptor.getAttrTypes();
        LinkedList<byte[]> encodedAttrs = new LinkedList<>();
        for (int i = 0; i < attrValues.length; i++) {
            byte[] attrData = serializeObject(attrTypes.get(i), attrValues[i]);
            encodeDataLen += attrData.length;
            encodedAttrs.add(attrData);
        }
        buildData(encodeDataLen, encodedAttrs, data.getToid());
    }

    /**
     * Every element is encoded with the single element type from the descriptor. getArray must
     * return an Object[]; the cast fails for any other array form.
     */
    private void encodeArray(YasArray data) throws SQLException {
        Object[] values = (Object[]) data.getArray();
        int elemType = data.getYasTypeDescriptor().getElementType();
        int encodeDataLen = 0;
        LinkedList<byte[]> encodedElements = new LinkedList<>();
        for (Object value: values) {
            byte[] elemData = serializeObject(elemType, value);
            encodeDataLen += elemData.length;
            encodedElements.add(elemData);
        }
        buildData(encodeDataLen, encodedElements, data.getToid());
        // Byte 2 is the only header byte whose value differs between array and struct output.
        encodedData[2] = UDT_ARRAY_TYPE_FLAG; // mark the data as an array
    }

    /**
     * Lays out the 20-byte header, then the fields in order. Bytes 0 and 1 hold 1 and 0, bytes 2
     * and 3 stay zero, bytes 4 to 7 hold the field count, bytes 8 to 11 hold the value 1, and
     * bytes 12 to 19 hold the toid. Three fields of 5 bytes give a 35-byte buffer, with offset
     * ending at 35. encodedData and offset are replaced, so any earlier result is lost.
     */
    private void buildData(int encodeDataLen, List<byte[]> encodedElements, long toid) {
        encodedData = new byte[encodeDataLen + 20];
        offset = 0;
        asLob = false;
        encodedData[offset++] = (byte) 1;
        encodedData[offset++] = (byte) 0;
        offset += 2;
        // U32 element count
        ByteConverter.int4(encodedData, offset, encodedElements.size());
        offset += 4;
        ByteConverter.int4(encodedData, offset, 1);
        offset += 4;
        // U64 toid
        ByteConverter.int8(encodedData, offset, toid);
        offset += 8;
        // Each field is copied at the running offset. The lambda can advance offset only because
        // offset is a field, since locals captured by a lambda must be effectively final.
        encodedElements.forEach(encodedElem -> {
            System.arraycopy(encodedElem, 0, encodedData, offset, encodedElem.length);
            offset += encodedElem.length;
        });
        // Empties the caller's list once its bytes have been copied.
        encodedElements.clear();
    }

    /**
     * Builds the struct's bytes inside this serializer and records their length. Read the result
     * afterwards with getEncodedData or getDataLen.
     */
    public void serialize(YasStruct data) throws SQLException {
        encodeStruct(data);
        realDataLen = offset;
    }

    /**
     * Same as the struct form, but the header also carries the array flag.
     */
    public void serialize(YasArray data) throws SQLException {
        encodeArray(data);
        realDataLen = offset;
    }

    /**
     * Returns a fresh copy of the bytes written, so changes to it do not reach the serializer. It
     * must follow a serialize call, because encodedData is null before one.
     */
    public byte[] getEncodedData() {
        return Arrays.copyOfRange(encodedData, 0, offset);
    }

    /**
     * This is the length recorded by the last serialize call, and it equals the length of the copy
     * that getEncodedData returns.
     */
    public int getDataLen() {
        return realDataLen;
    }
}
