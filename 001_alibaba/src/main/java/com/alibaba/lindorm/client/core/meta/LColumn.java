package com.alibaba.lindorm.client.core.meta;
public class LColumn {}
