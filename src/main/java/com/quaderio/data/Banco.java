package com.quaderio.data;

/**
 * A bank of the server's banks list, read by Gson.
 */
public class Banco {

    private String name;
    private String number;

    public String getName(){
        return name;
    }

    public String getNumber(){
        return number;
    }

    @Override
    public String toString(){
        return number + " - " + name;
    }
}
