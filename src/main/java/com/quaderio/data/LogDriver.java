package com.quaderio.data;

/**
 * Stored by Database under "logdriver-<key>". data holds the day the log belongs to, mark the
 * moment the driver went online and total the time online, all as epoch milliseconds in text.
 */
public class LogDriver extends Model<LogDriver> {

    public String key;
    public String data;
    public String mark;
    public String total;
    public int races;
    public int racesAccepted;

    public LogDriver(Class<LogDriver> classType, String _k){
        super(classType);

        key = _k;
    }

    public LogDriver(){
        super(LogDriver.class);
    }

    public void setKey(String _k){
        key = _k;
    }

    public String getPrimaryKey(){
        return key;
    }

    public String getData(){
        return data;
    }

    public void setData(String data){
        this.data = data;
    }

    public String getMark(){
        return mark;
    }

    public void setMark(String mark){
        this.mark = mark;
    }

    public String getTotal(){
        return total;
    }

    public void setTotal(String total){
        this.total = total;
    }

    public int getRaces(){
        return races;
    }

    public int getRacesAccepted(){
        return racesAccepted;
    }

    public void addRaces(){
        races++;
    }

    public void addRacesAccepted(){
        racesAccepted++;
    }
}
