package com.dorlatix.project.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dorlatix.project.model.entity.User;

import java.math.BigDecimal;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

/**
 * 针对表【user(系统用户表)】的数据库操作Mapper
 */
public interface UserMapper extends BaseMapper<User> {

    /**
     * 原子化更新用户余额
     * @param userId 用户ID
     * @param amountChange 余额变化量
     * @return 影响的行数（余额不足或用户不存在时为0）
     */
    @Update("UPDATE user SET balance = balance + #{amountChange} "
            + "WHERE id = #{userId} AND isDeleted = 0 AND balance + #{amountChange} >= 0")
    int updateUserBalance(@Param("userId") Long userId, @Param("amountChange") BigDecimal amountChange);

}
