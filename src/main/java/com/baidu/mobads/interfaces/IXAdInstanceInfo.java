package com.baidu.mobads.interfaces;

/** The information of one ad instance that a command acts on. */
public interface IXAdInstanceInfo {
}
