/*
 * Jackson fills sessionId from the JSON field of the same name; if the field is absent, it stays
 * null.
 */
package com.dorlatix.project.model.dto.charging_session;

import java.io.Serializable;

import lombok.Data;

/**
 * 指定充电会话的请求（支付、取消与停止共用）
 */
@Data
public class PaymentRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 充电会话 ID
     */
    private Long sessionId;
}
