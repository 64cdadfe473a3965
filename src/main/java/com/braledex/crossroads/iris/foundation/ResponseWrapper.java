/*
 * Pairs a transformation result with its start and end times, in one of two forms: raw bytes, or a
 * transform log object together with a TransformationResponseWrapper.
 */
package com.braledex.crossroads.iris.foundation;

import com.braledex.fenghuang.core.TransformationResponseWrapper;

public class ResponseWrapper{
	private TransformLogObject to;
	private TransformationResponseWrapper tw;
	private byte[] bdata;
	private long transformStart;
	private long transformEnd;
		
	/**
	 * This form leaves the log object and the transformation wrapper null.
	 */
	public ResponseWrapper(byte[] bdata, long transformStart, long transformEnd){
		this.bdata=bdata;
		this.transformStart=transformStart;
		this.transformEnd=transformEnd;
	}
	
	/**
	 * This form leaves getData returning null.
	 */
	public ResponseWrapper(TransformLogObject to, TransformationResponseWrapper tw, long transformStart, long transformEnd){
		this.to=to;
		this.tw=tw;
		this.transformStart=transformStart;
		this.transformEnd=transformEnd;
	}
	
	public final TransformLogObject getTransformLogObject(){
		return to;
	}

	public final TransformationResponseWrapper getTransformationResponseWrapper(){
		return tw;
	}
	
	public final byte[] getData(){
		return bdata;
	}

	public final long getTransformationStart(){
		return transformStart;
	}

	public final long getTransformEnd(){
		return transformEnd;
	}
}
