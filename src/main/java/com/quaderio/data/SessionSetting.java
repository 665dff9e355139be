/*
 * A key-value setting saved through Database as "sessionsetting-" plus its key field. setKeyVal
 * returns the same object, so setting its values and saving can be chained.
 */
package com.quaderio.data;

public class SessionSetting extends Model<SessionSetting> {

    public String key;
    public String val;

    public SessionSetting setKeyVal(String _k,String _v){
        key = _k;
        val = _v;

        return this;
    }

    public SessionSetting(String _k,String _v){
        super(SessionSetting.class);

        key = _k;
        val = _v;
    }

    public SessionSetting(){
        super(SessionSetting.class);
    }

    public String getPrimaryKey(){
        return key;
    }
}
