/* Stand-in for NoHttp's Headers (see NoHttp.java): the header fields of a response. */
package com.yanzhenjie.nohttp;

public class Headers {
}
