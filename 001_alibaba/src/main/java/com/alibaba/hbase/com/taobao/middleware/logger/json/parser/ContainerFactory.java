package com.alibaba.hbase.com.taobao.middleware.logger.json.parser;

import java.util.List;
import java.util.Map;

/**
 * Lets a parser choose the Map and List classes it fills with JSON objects and arrays.
 */
public interface ContainerFactory {

	/** 
	 * @return A Map instance to store JSON object.
	 */
	Map createObjectContainer();
	
	/**
	 * @return A List instance to store JSON array.
	 */
	List creatArrayContainer();

}
