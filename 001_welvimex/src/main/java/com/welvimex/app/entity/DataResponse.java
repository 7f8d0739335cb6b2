/*
 * Holds a parsed reply: a one-byte result, the reply payload, and an integer exception code that
 * starts at 0 and changes only through its setter.
 */
package com.welvimex.app.entity;

public class DataResponse {
    private byte rspResult;
    private byte[] dataContent;
    private int exceptionCode = 0;
    /**
     * Leaves rspResult at 0 and dataContent null until the setters run.
     */
    public DataResponse(){

    }
    /**
     * Keeps the given array itself rather than a copy, so later writes to that array show through
     * getDataContent.
     */
    public DataResponse(byte rspRet, byte[] content){
        this.rspResult = rspRet;
        this.dataContent = content;
    }

    public byte getRspResult() {
        return rspResult;
    }

    public void setRspResult(byte rspResult) {
        this.rspResult = rspResult;
    }

    public void setDataContent(byte[] content){
        this.dataContent = content;
    }
    public byte[] getDataContent() {
        return dataContent;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }

    public void setExceptionCode(int exceptionCode) {
        this.exceptionCode = exceptionCode;
    }
}
