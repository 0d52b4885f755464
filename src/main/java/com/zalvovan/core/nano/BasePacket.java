package com.zalvovan.core.nano;

/**
 * TCP session 으로 보내는 packet 의 base.
 */
public abstract class BasePacket {
}
