/*
 * Holds a java.util.Date as a JSON date value, encoded as a type byte plus an 8-byte packed
 * timestamp built by InternalTimeStamp. Construction runs checkYear, and conversions to local
 * types use the JVM default time zone.
 */
package com.velvano.json;

import com.velvano.protocol.InternalTimeStamp;
import com.velvano.util.ByteConverter;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class YasonDate extends AbstractYasonValue {

    private final Date value;
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Unpacks the 8 bytes after the type byte into date fields and checks the year; a default-zone
     * Calendar then turns those fields into milliseconds.
     */
    public static YasonDate buildYasonValue(byte[] binaryData, int offset){
        InternalTimeStamp timestamp = InternalTimeStamp.transValueToTimeStamp(ByteConverter.int8(binaryData, offset + 1));
        Calendar calendar = Calendar.getInstance();
        checkYear(timestamp.getYear());
        timestamp.setValueForCalendar(calendar);
        return new YasonDate(new Date(calendar.getTimeInMillis()));
    }

    public YasonDate(Date value){
        checkYear(value);
        // A java.sql.Date is replaced by a plain Date with the same milliseconds, because
        // java.sql.Date.toInstant throws UnsupportedOperationException and getLocalDate and
        // getLocalDateTime call toInstant.
        if(value instanceof java.sql.Date) {
            this.value = new Date(value.getTime());
        } else{
            this.value = value;
        }
    }

    public YasonDate(LocalDate value){
        // java.sql.Date.valueOf turns the LocalDate into midnight of that day in the default zone,
        // and the constructor above then unwraps it.
        this(java.sql.Date.valueOf(value));
    }

    public YasonDate(LocalDateTime value){
        checkYear(value.getYear());
        this.value = Date.from(value.atZone(ZoneId.systemDefault()).toInstant());
    }

    @Override
    public YasonType getType() {
        return YasonType.YASON_DATE;
    }

    @Override
    public Date getValue(){
        return value;
    }

    public Date getDate(){
        return this.value;
    }

    public Date dateValue(){
        return getDate();
    }
    public LocalDate getLocalDate(){
        return LocalDateTime.ofInstant(this.value.toInstant(), ZoneId.systemDefault()).toLocalDate();
    }
    public LocalDate localDateValue(){
        return getLocalDate();
    }
    public LocalDateTime getLocalDateTime(){
        return LocalDateTime.ofInstant(this.value.toInstant(), ZoneId.systemDefault());
    }

    public LocalDateTime localDateTimeValue(){
        return getLocalDateTime();
    }

    @Override
    public String getString(){
        // The pattern drops milliseconds and zone, so two values differing only in milliseconds
        // print the same yet compare unequal.
        return simpleDateFormat.format(value);
    }

    @Override
    public String toString(){
        return "\""+getString()+"\"";
    }

    @Override
    protected byte[] internalGetBinaryData() {
        // Nine bytes, the type byte then the packed value; this is too long for an array header
        // slot, so dates inside arrays go to the body area.
        byte[] yasonBinary = new byte[9];
        yasonBinary[0] = (byte) getType().getValue();
        InternalTimeStamp timestamp = new InternalTimeStamp();
        timestamp.setDateAndTime(value.getTime());
        ByteConverter.int8(yasonBinary, 1, InternalTimeStamp.transTimeStampToValue(timestamp));
        return yasonBinary;
    }

    @Override
    public boolean equals(Object o){
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        YasonDate that = (YasonDate) o;
        return Objects.equals(this.value, that.value);
    }

    @Override
    public int hashCode(){
        return Objects.hash(value);
    }



}
