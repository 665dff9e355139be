/*
 * A key-value record saved through Database under its key field, so saving a second record with
 * the same key replaces the first.
 */
package com.quaderio.data;

public class LogRacePush extends Model<LogRacePush> {

    public String key;
    public String val;

    public LogRacePush setKeyVal(String _k,String _v){
        key = _k;
        val = _v;

        return this;
    }

    public LogRacePush(String _k,String _v){
        super(LogRacePush.class);

        key = _k;
        val = _v;
    }

    public LogRacePush(){
        super(LogRacePush.class);
    }

    public String getPrimaryKey(){
        return key;
    }
}
