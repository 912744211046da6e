package com.alibaba.lindorm.client.core.tableservice.index;
public class LSecondaryIndexDescriptor {}
