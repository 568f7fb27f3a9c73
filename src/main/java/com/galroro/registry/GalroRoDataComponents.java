/*
 * Registers two item data component types under the galroro namespace: Velgrynd charge and
 * Azathoth charge. Each is built with a codec for saving stacks and a stream codec for sending
 * them. register must hand the deferred register to the mod event bus, otherwise the holders never
 * get a value.
 */
package com.galroro.registry;

import com.galroro.ability.skill.azathoth.AzathothChargeData;
import com.galroro.ability.skill.velgrynd.VelgryndChargeData;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Item data components: saved with the stack and sent to clients for the charge visuals. */
public final class GalroRoDataComponents {
    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENTS = DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "galroro");

    /**
     * Both codecs come from VelgryndChargeData. Changing them changes how stacks already saved
     * with this component are read back.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<VelgryndChargeData>> VELGRYND_CHARGE = DATA_COMPONENTS.register("velgrynd_charge",
            () -> DataComponentType.<VelgryndChargeData>builder().persistent(VelgryndChargeData.CODEC).networkSynchronized(VelgryndChargeData.STREAM_CODEC).build());
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<AzathothChargeData>> AZATHOTH_CHARGE = DATA_COMPONENTS.register("azathoth_charge",
            () -> DataComponentType.<AzathothChargeData>builder().persistent(AzathothChargeData.CODEC).networkSynchronized(AzathothChargeData.STREAM_CODEC).build());

    /**
     * Holds only static members and cannot be instantiated.
     */
    private GalroRoDataComponents() {
    }

    public static void register(IEventBus modBus) {
        DATA_COMPONENTS.register(modBus);
    }
}
