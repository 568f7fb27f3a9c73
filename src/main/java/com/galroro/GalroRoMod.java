/*
 * Boots the mod when NeoForge loads it: the constructor builds and registers every settings
 * object, hooks up event handlers, attaches the content registries to the mod bus, and declares
 * the network packets the two sides exchange. Fifteen ManasCore configs are each created, stored
 * as their class's static instance and then registered, while one setting group uses a NeoForge
 * spec with its own load and reload listeners. Ten packet types go server to client and six go
 * client to server, each bound to a type, a stream codec and a handler. All of this happens once,
 * inside the constructor, before any game content exists.
 */
package com.galroro;

import com.galroro.ability.skill.ciel.CielPassiveHandler;
import com.galroro.ability.skill.shubniggurath.ShubNiggurathArchiveHandler;
import com.galroro.config.AsmodeusConfig;
import com.galroro.config.AzathothConfig;
import com.galroro.config.BeelzebubConfig;
import com.galroro.config.CielConfig;
import com.galroro.config.FortunaConfig;
import com.galroro.config.GalroRoConfig;
import com.galroro.config.HellSniperConfig;
import com.galroro.config.MammonConfig;
import com.galroro.config.RaphaelConfig;
import com.galroro.config.SamaelConfig;
import com.galroro.config.SatanaelConfig;
import com.galroro.config.ShubNiggurathConfig;
import com.galroro.config.UrielConfig;
import com.galroro.config.VeldoraConfig;
import com.galroro.config.VelgryndConfig;
import com.galroro.config.YogSothothConfig;
import com.galroro.event.SatanaelCombatRecoveryHandler;
import com.galroro.event.UltimateSkillProtector;
import com.galroro.network.AzathothChargeVisualPayload;
import com.galroro.network.OpenBeelzebubStoragePayload;
import com.galroro.network.OpenRaphaelNamingPayload;
import com.galroro.network.OpenShubWarehousePayload;
import com.galroro.network.RequestBeelzebubFluidExtractPayload;
import com.galroro.network.RequestCielTerrainActionPayload;
import com.galroro.network.RequestPredationFilterSyncPayload;
import com.galroro.network.RequestRaphaelRenamePayload;
import com.galroro.network.RequestShubWarehouseActionPayload;
import com.galroro.network.SamaelAnalysisPayload;
import com.galroro.network.SamaelDeathWorldPayload;
import com.galroro.network.ShowWisdomCrystalEasterEggPayload;
import com.galroro.network.SyncCrystalLockPayload;
import com.galroro.network.SyncPredationFilterPayload;
import com.galroro.network.UpdatePredationFilterPayload;
import com.galroro.network.YogTimeStopStatePayload;
import com.galroro.registry.GalroRoDataComponents;
import com.galroro.registry.GalroRoEntityTypes;
import com.galroro.registry.GalroRoItems;
import com.galroro.registry.GalroRoLootModifiers;
import com.galroro.registry.GalroRoMobEffects;
import com.galroro.registry.GalroRoSkills;
import com.galroro.registry.GalroRoSounds;
import com.galroro.world.FoxAblazeGameRules;
import com.mojang.logging.LogUtils;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.NetworkUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * NeoForge finds this class through the annotation and constructs it once; the id passed here must
 * equal the mod id declared in the mod's metadata file or loading fails.
 */
@Mod(GalroRoMod.MOD_ID)
public class GalroRoMod {
    /**
     * Single source of the mod id, used by the annotation above and available to any code building
     * namespaced resource locations.
     */
    public static final String MOD_ID = "galroro";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * NeoForge supplies the mod-specific event bus and container to this constructor; anything
     * needing the mod bus (registries, config events) must be wired here, because this is the only
     * place it is handed over.
     */
    public GalroRoMod(IEventBus modBus, ModContainer modContainer) {
        // Every ManasCore config below follows the same three steps: construct, publish through
        // setInstance so the class's static accessor returns this object, then hand it to
        // ConfigRegistry.
        GalroRoConfig generalCfg = new GalroRoConfig();
        GalroRoConfig.setInstance(generalCfg);
        ConfigRegistry.registerConfig(generalCfg);

        RaphaelConfig raphaelCfg = new RaphaelConfig();
        RaphaelConfig.setInstance(raphaelCfg);
        ConfigRegistry.registerConfig(raphaelCfg);

        CielConfig cielCfg = new CielConfig();
        CielConfig.setInstance(cielCfg);
        ConfigRegistry.registerConfig(cielCfg);

        BeelzebubConfig beelzebubCfg = new BeelzebubConfig();
        BeelzebubConfig.setInstance(beelzebubCfg);
        ConfigRegistry.registerConfig(beelzebubCfg);

        UrielConfig urielCfg = new UrielConfig();
        UrielConfig.setInstance(urielCfg);
        ConfigRegistry.registerConfig(urielCfg);

        VeldoraConfig veldoraCfg = new VeldoraConfig();
        VeldoraConfig.setInstance(veldoraCfg);
        ConfigRegistry.registerConfig(veldoraCfg);

        VelgryndConfig velgryndCfg = new VelgryndConfig();
        VelgryndConfig.setInstance(velgryndCfg);
        ConfigRegistry.registerConfig(velgryndCfg);

        SatanaelConfig satanaelCfg = new SatanaelConfig();
        SatanaelConfig.setInstance(satanaelCfg);
        ConfigRegistry.registerConfig(satanaelCfg);

        ShubNiggurathConfig shubNiggurathCfg = new ShubNiggurathConfig();
        ShubNiggurathConfig.setInstance(shubNiggurathCfg);
        ConfigRegistry.registerConfig(shubNiggurathCfg);

        FortunaConfig fortunaCfg = new FortunaConfig();
        FortunaConfig.setInstance(fortunaCfg);
        ConfigRegistry.registerConfig(fortunaCfg);

        MammonConfig mammonCfg = new MammonConfig();
        MammonConfig.setInstance(mammonCfg);
        ConfigRegistry.registerConfig(mammonCfg);

        HellSniperConfig hellSniperCfg = new HellSniperConfig();
        HellSniperConfig.setInstance(hellSniperCfg);
        ConfigRegistry.registerConfig(hellSniperCfg);

        YogSothothConfig yogSothothCfg = new YogSothothConfig();
        YogSothothConfig.setInstance(yogSothothCfg);
        ConfigRegistry.registerConfig(yogSothothCfg);

        AzathothConfig azathothCfg = new AzathothConfig();
        AzathothConfig.setInstance(azathothCfg);
        ConfigRegistry.registerConfig(azathothCfg);

        AsmodeusConfig asmodeusCfg = new AsmodeusConfig();
        AsmodeusConfig.setInstance(asmodeusCfg);
        ConfigRegistry.registerConfig(asmodeusCfg);

        // Samael's settings are a NeoForge spec rather than a ManasConfig. Its migration runs when
        // the file is loaded or reloaded.
        modContainer.registerConfig(ModConfig.Type.COMMON, SamaelConfig.SPEC, "fox_ultimate/samael.toml");
        // Config events are mod-bus events, so the listener goes on modBus rather than
        // NeoForge.EVENT_BUS; routing both Loading and Reloading to one method gives the first
        // load and every later file change identical handling.
        modBus.addListener(ModConfigEvent.Loading.class, SamaelConfig::onConfigLoaded);
        modBus.addListener(ModConfigEvent.Reloading.class, SamaelConfig::onConfigLoaded);

        // These init calls take no bus argument, so any listeners they set up are attached inside
        // the called classes themselves.
        FoxAblazeGameRules.init();
        UltimateSkillProtector.init();
        ShubNiggurathArchiveHandler.init();
        CielPassiveHandler.init();
        // Registering the Class object (not an instance) subscribes only its static event methods,
        // on the game-wide bus rather than the mod bus.
        NeoForge.EVENT_BUS.register(SatanaelCombatRecoveryHandler.class);

        // Each registry holder receives the mod bus here, during construction, so its entries can
        // be attached before the mod bus fires its registration events.
        GalroRoEntityTypes.register(modBus);
        GalroRoSkills.register(modBus);
        GalroRoSounds.register(modBus);
        GalroRoItems.register(modBus);
        GalroRoMobEffects.register(modBus);
        GalroRoDataComponents.register(modBus);
        GalroRoLootModifiers.register(modBus);

        // Server-to-client packet: the type identifies it on the wire, the stream codec turns
        // bytes back into the payload, and the lambda runs the handler on receipt; every S2C
        // registration in this constructor calls the payload's own instance handle method.
        NetworkUtils.registerS2CPayload(
            OpenBeelzebubStoragePayload.TYPE,
            OpenBeelzebubStoragePayload.STREAM_CODEC,
            (payload, context) -> payload.handle(context)
        );
        // Client-to-server packet: unlike the S2C ones, every C2S registration here routes to a
        // static handle method that takes the decoded payload and the context as arguments.
        NetworkUtils.registerC2SPayload(
            RequestBeelzebubFluidExtractPayload.TYPE,
            RequestBeelzebubFluidExtractPayload.STREAM_CODEC,
            (payload, context) -> RequestBeelzebubFluidExtractPayload.handle(payload, context)
        );

        // Both directions for the predation filter are registered: one S2C packet and two C2S
        // packets.
        NetworkUtils.registerS2CPayload(
            SyncPredationFilterPayload.TYPE,
            SyncPredationFilterPayload.STREAM_CODEC,
            (payload, context) -> payload.handle(context)
        );
        NetworkUtils.registerC2SPayload(
            RequestPredationFilterSyncPayload.TYPE,
            RequestPredationFilterSyncPayload.STREAM_CODEC,
            (payload, context) -> RequestPredationFilterSyncPayload.handle(payload, context)
        );
        NetworkUtils.registerC2SPayload(
            UpdatePredationFilterPayload.TYPE,
            UpdatePredationFilterPayload.STREAM_CODEC,
            (payload, context) -> UpdatePredationFilterPayload.handle(payload, context)
        );

        // Raphael naming uses an S2C packet to open the screen and a C2S packet to carry the
        // rename back.
        NetworkUtils.registerS2CPayload(
            OpenRaphaelNamingPayload.TYPE,
            OpenRaphaelNamingPayload.STREAM_CODEC,
            (payload, context) -> payload.handle(context)
        );
        NetworkUtils.registerC2SPayload(
            RequestRaphaelRenamePayload.TYPE,
            RequestRaphaelRenamePayload.STREAM_CODEC,
            (payload, context) -> RequestRaphaelRenamePayload.handle(payload, context)
        );
        NetworkUtils.registerS2CPayload(
            SyncCrystalLockPayload.TYPE,
            SyncCrystalLockPayload.STREAM_CODEC,
            (payload, context) -> payload.handle(context)
        );
        NetworkUtils.registerS2CPayload(
            ShowWisdomCrystalEasterEggPayload.TYPE,
            ShowWisdomCrystalEasterEggPayload.STREAM_CODEC,
            (payload, context) -> payload.handle(context)
        );

        NetworkUtils.registerS2CPayload(
            OpenShubWarehousePayload.TYPE,
            OpenShubWarehousePayload.STREAM_CODEC,
            (payload, context) -> payload.handle(context)
        );
        NetworkUtils.registerC2SPayload(
            RequestShubWarehouseActionPayload.TYPE,
            RequestShubWarehouseActionPayload.STREAM_CODEC,
            (payload, context) -> RequestShubWarehouseActionPayload.handle(payload, context)
        );

        NetworkUtils.registerC2SPayload(
            RequestCielTerrainActionPayload.TYPE,
            RequestCielTerrainActionPayload.STREAM_CODEC,
            (payload, context) -> RequestCielTerrainActionPayload.handle(payload, context)
        );

        // The two Samael packets are both S2C; no client-to-server counterpart is registered for
        // them.
        NetworkUtils.registerS2CPayload(
            SamaelAnalysisPayload.TYPE,
            SamaelAnalysisPayload.STREAM_CODEC,
            (payload, context) -> payload.handle(context)
        );
        NetworkUtils.registerS2CPayload(
            SamaelDeathWorldPayload.TYPE,
            SamaelDeathWorldPayload.STREAM_CODEC,
            (payload, context) -> payload.handle(context)
        );

        NetworkUtils.registerS2CPayload(
            YogTimeStopStatePayload.TYPE,
            YogTimeStopStatePayload.STREAM_CODEC,
            (payload, context) -> payload.handle(context)
        );

        NetworkUtils.registerS2CPayload(
            AzathothChargeVisualPayload.TYPE,
            AzathothChargeVisualPayload.STREAM_CODEC,
            (payload, context) -> payload.handle(context)
        );

        // Reached only if every registration above returned without throwing, so this line marks a
        // completed constructor.
        LOGGER.info("[GalroRo] 加载完成");
    }
}
