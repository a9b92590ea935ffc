package com.baidu.mobads.interfaces;

/** The resources an ad command may use. */
public interface IXAdResource {
}
