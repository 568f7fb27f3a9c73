/*
 * Immutable record of a charge, keyed by an owner UUID and a token UUID, with a tick count, plus
 * two serializers: a data Codec for named-field storage and a hand-written stream codec for
 * network transfer.
 */
package com.galroro.ability.skill.azathoth;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record AzathothChargeData(UUID owner, UUID token, int ticks) {
    public static final Codec<AzathothChargeData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        UUIDUtil.CODEC.fieldOf("owner").forGetter(AzathothChargeData::owner),
        UUIDUtil.CODEC.fieldOf("token").forGetter(AzathothChargeData::token),
        Codec.intRange(1, 72000).fieldOf("ticks").forGetter(AzathothChargeData::ticks)
    ).apply(instance, AzathothChargeData::new));

    /**
     * This wire format applies no range check and must read fields in exactly the order encode
     * writes them: owner, token, ticks.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AzathothChargeData> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public AzathothChargeData decode(RegistryFriendlyByteBuf buf) {
            return new AzathothChargeData(buf.readUUID(), buf.readUUID(), buf.readVarInt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, AzathothChargeData value) {
            buf.writeUUID(value.owner());
            buf.writeUUID(value.token());
            buf.writeVarInt(value.ticks());
        }
    };
}
