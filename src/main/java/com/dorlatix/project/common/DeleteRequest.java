/*
 * Request body carrying only the id of the record to delete.
 */
package com.dorlatix.project.common;

import java.io.Serializable;

import lombok.Data;

/**
 * 删除请求
 */
@Data
public class DeleteRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
}
