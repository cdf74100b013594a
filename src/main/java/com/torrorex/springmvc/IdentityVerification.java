package com.torrorex.springmvc;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Access to the HTTP request being served.
 */
public final class IdentityVerification {

    private IdentityVerification() {
    }

    /**
     * The request being served on the calling thread, or null outside a request.
     */
    public static HttpServletRequest currentRequest() {
        // The attributes are bound to the calling thread, so scheduler and pool threads see none;
        // the instanceof test also turns a missing binding into null.
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes) {
            return ((ServletRequestAttributes) attributes).getRequest();
        }
        return null;
    }
}
