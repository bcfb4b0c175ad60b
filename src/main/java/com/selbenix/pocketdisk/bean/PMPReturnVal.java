/*
 * Serializable result holder pairing a success flag with a payload, an integer code, a message and
 * an extra payload. Every static Error and Success factory goes through the four-argument
 * constructor. That constructor turns a null code into 200 and a null message into an empty
 * string, so Error() and Error(msg) report code 200 with success false. Only the overloads that
 * take a code set any other value.
 */
package com.selbenix.pocketdisk.bean;

import java.io.Serializable;

public class PMPReturnVal implements Serializable{
    private static final long serialVersionUID = 1L;
	private boolean success;	
    private Object result;
    private Integer code;//常用http 状态码
    private String msg;//错误信息 
    
    public PMPReturnVal(){
    	
    }
    
    /**
     * Only a successful result gets code 200 here. With false, code stays null, and msg stays null
     * until getMsg is called.
     */
    public PMPReturnVal(boolean success){
    	this.success = success;
    	if(this.success){
    		this.code = 200;
    	}
    }
    
    public PMPReturnVal(boolean success,Object result,Integer code,String msg){
    	this.success = success;
    	this.result = result;
    	// A null code defaults to 200 whatever the success flag: Error("x") yields success=false,
    	// code=200, msg="x".
    	this.code = (null == code)?200:code;
    	this.msg = (null == msg)?"":msg;
    }
    
    public static PMPReturnVal Error(){
    	return new PMPReturnVal(false, null, null, "");
    }
    
    public static PMPReturnVal Error(String msg){
    	return new PMPReturnVal(false, null, null, msg);
    }
    
    public static PMPReturnVal Error(Integer code,String msg){
    	return new PMPReturnVal(false, null, code, msg);
    }
    
    public static PMPReturnVal Error(Integer code){
    	return new PMPReturnVal(false, null, code, "");
    }
    
    public static PMPReturnVal Success(){
    	return new PMPReturnVal(true, null, null, "");
    }
    
    public static PMPReturnVal Success(Object result,String msg){
    	return new PMPReturnVal(true, result, null, msg);
    }
    
    public static PMPReturnVal Success(Object result,Integer code,String msg){
    	return new PMPReturnVal(true, result, code, msg);
    }

    public static PMPReturnVal Success(Object result){
    	return new PMPReturnVal(true, result, null, "");
    }
    
	public boolean isSuccess() {
		return success;
	}
	
	public void setSuccess(boolean success) {
		this.success = success;
	}
	
	public Object getResult() {
		return result;
	}
	
	public void setResult(Object result) {
		this.result = result;
	}
	
	public Integer getCode() {
		return code;
	}
	
	public void setCode(Integer code) {
		this.code = code;
	}
	
	public String getMsg() {
		// Replaces a null message with an empty string on first read, so this getter never returns
		// null, even after setMsg(null).
		if (null==msg){
			msg = "";
		}
		return msg;
	}
	
	public void setMsg(String msg) {
		this.msg = msg;
	}
	
	public void setExtraResult(Object extraResult) {
		this.extraResult = extraResult;
	}
	
	public Object getExtraResult() {
		return extraResult;
	}
	
	/**
	 * No constructor or factory fills this field; it is set only through setExtraResult.
	 */
	private Object extraResult;
}
