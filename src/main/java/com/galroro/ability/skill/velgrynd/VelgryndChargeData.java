/*
 * Holds one owner UUID, with codecs that store and send the record as a bare UUID for saved data
 * and for network buffers.
 */
package com.galroro.ability.skill.velgrynd;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.StreamCodec;

public record VelgryndChargeData(UUID owner) {
    /**
     * xmap wraps the decoded UUID in the record and unwraps it on encode, so the encoded form has
     * no field name.
     */
    public static final Codec<VelgryndChargeData> CODEC =
            UUIDUtil.CODEC.xmap(VelgryndChargeData::new, VelgryndChargeData::owner);

    public static final StreamCodec<ByteBuf, VelgryndChargeData> STREAM_CODEC =
            UUIDUtil.STREAM_CODEC.map(VelgryndChargeData::new, VelgryndChargeData::owner);
}
