// Stand-in for the old WeChat SDK's request type (no registry serves it).
package com.tencent.mm.sdk.modelbase;

public class BaseReq {
}
