// Stand-in for NeoForge FML (FancyModLoader): the stand-in loader and host API, written for galroro.
package net.neoforged.fml.loading;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the mod the way NeoForge would and runs a stand-in server (and client) in this process.
 * {@link #start()} once per JVM: host bootstraps, mod bus, the {@code @Mod} class found on the class
 * path, its {@code @EventBusSubscriber} classes, registration, the item tags of the data on the class
 * path, setup events, then a server in the working directory (configs land in {@code config/}) with
 * commands registered and started.
 */
public final class StandInHost {
    private static final Logger LOGGER = LoggerFactory.getLogger("StandInHost");
    /** Where the mod's classes live on the class path. */
    private static final String MOD_PACKAGE = "com/galroro/";
    private static final String MOD_MARK = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_MARK = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final Pattern ITEM_TAG_FILE = Pattern.compile("data/([^/]+)/tags/item/(.+)\\.json");
    private static final String SKILL_API = "io.github.manasmods.manascore.skill.api.SkillAPI";

    private static boolean started, stopped, clientStarted;
    private static IEventBus modBus;
    private static MinecraftServer server;
    private static final List<String> MOD_GAME_RULES = new ArrayList<>();
    private static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> CREATIVE_TABS = new LinkedHashMap<>();

    private StandInHost() {}

    public static synchronized void start() {
        if (started) return;
        started = true;
        callIfPresent("net.minecraft.server.Bootstrap", "bootStrap");
        callIfPresent("io.github.manasmods.manascore.skill.impl.SkillHostHooks", "init");
        callIfPresent("io.github.manasmods.tensura.TensuraHost", "init");
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer player)
                dev.architectury.event.events.common.PlayerEvent.PLAYER_JOIN.invoker().join(player);
        });

        modBus = BusBuilder.builder().build();
        List<Class<?>> modClasses = new ArrayList<>(), subscribers = new ArrayList<>();
        for (Class<?> c : scanModClasses()) {
            if (c.isAnnotationPresent(Mod.class)) modClasses.add(c);
            if (c.isAnnotationPresent(EventBusSubscriber.class)) subscribers.add(c);
        }
        if (modClasses.size() != 1) throw new IllegalStateException("Expected one @Mod class under " + MOD_PACKAGE + ", found " + modClasses);
        Class<?> modClass = modClasses.getFirst();
        String modId = modClass.getAnnotation(Mod.class).value();
        ModContainer container = new ModContainer(modId, modBus);
        Set<String> rulesBefore = gameRuleIds();
        try {
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Constructing " + modClass.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(modClass.getName() + " needs a public (IEventBus, ModContainer) constructor", e);
        }
        for (net.neoforged.fml.config.ModConfig config : container.getConfigs()) {
            // Every config type, SERVER included, is read here from config/ right after
            // construction, unlike NeoForge, which loads SERVER configs per world when a server
            // starts.
            config.load();
            modBus.post(new net.neoforged.fml.event.config.ModConfigEvent.Loading(config));
        }
        for (Class<?> c : subscribers) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            // Only modid is checked in this stub; the Dist list in value() is ignored, so
            // subscribers meant for one side are registered in every run, where NeoForge skips
            // those not listed for the running side.
            if (!sub.modid().isEmpty() && !sub.modid().equals(modId)) continue;
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
        }

        fireRegistration();
        bindItemTags();
        for (ResourceLocation id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
            ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB, id);
            CREATIVE_TABS.put(tab, modBus.post(new BuildCreativeModeTabContentsEvent(tab)).getEntries());
        }
        modBus.post(new FMLCommonSetupEvent());
        // Unlike NeoForge, which posts client setup and the renderer, GUI layer and shader
        // registration events only on a physical client, this host posts them in every run, the
        // dedicated-server example included.
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterGuiLayersEvent());
        modBus.post(new RegisterShadersEvent());

        server = new MinecraftServer(Path.of("").toAbsolutePath());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        Set<String> rules = gameRuleIds();
        rules.removeAll(rulesBefore);
        MOD_GAME_RULES.addAll(new TreeSet<>(rules));
        LOGGER.info("Stand-in host started mod {} ({} event subscribers)", modId, subscribers.size());
    }

    /** Stops the server: players log out, then the stopping and stopped events. */
    public static synchronized void stop() {
        if (server == null || stopped) return;
        stopped = true;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) server.getPlayerList().remove(player);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    public static MinecraftServer server() {
        start();
        return server;
    }

    public static ServerLevel level() { return server().overworld(); }

    public static IEventBus modBus() {
        start();
        return modBus;
    }

    /**
     * Logs a new player in (offline-mode UUID from the name). While no client is connected, it also
     * starts the stand-in client as that player, before the login, so payloads sent at login reach it.
     */
    public static synchronized ServerPlayer addPlayer(String name) {
        start();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (server.getPlayerList().getPlayer(id) != null) throw new IllegalArgumentException("Player " + name + " is already online");
        ServerPlayer player = new ServerPlayer(server, level(), new GameProfile(id, name));
        if (Minecraft.getInstance().player == null) {
            clientStarted = true;
            Minecraft.getInstance().startClient(player);
        }
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** n server ticks, each followed by a client tick once the client runs. */
    public static void tick(int n) {
        MinecraftServer s = server();
        for (int i = 0; i < n; i++) {
            s.tickServer();
            if (clientStarted) Minecraft.getInstance().tick();
        }
    }

    /** Runs a command as the server console and returns the feedback lines (a syntax error is one line). */
    public static List<String> runCommand(String command) {
        List<String> lines = new ArrayList<>();
        CommandSource console = new CommandSource() {
            public void sendSystemMessage(Component message) { lines.add(message.getString()); }
            public boolean acceptsSuccess() { return true; }
            public boolean acceptsFailure() { return true; }
            public boolean shouldInformAdmins() { return false; }
        };
        CommandSourceStack source = server().createCommandSourceStack().withSource(console);
        try {
            server.getCommands().getDispatcher().execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            lines.add(e.getMessage());
        }
        return lines;
    }

    /** Ids of the game rules registered while the mod loaded. */
    public static List<String> modGameRules() { return Collections.unmodifiableList(MOD_GAME_RULES); }

    /** What each creative tab got from the mod's BuildCreativeModeTabContentsEvent listeners. */
    public static Map<ResourceKey<CreativeModeTab>, List<ItemStack>> creativeTabContents() { return Collections.unmodifiableMap(CREATIVE_TABS); }

    /** ManasCore's skill registry, or null when the skill stand-in is not on the class path. */
    static Registry<?> skillRegistry() {
        try {
            return (Registry<?>) Class.forName(SKILL_API).getMethod("getSkillRegistry").invoke(null);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read the skill registry", e);
        }
    }

    /** Posts a RegisterEvent per registry, in an order where what entries refer to comes first. */
    private static void fireRegistration() {
        List<Registry<?>> registries = new ArrayList<>(List.of(BuiltInRegistries.DATA_COMPONENT_TYPE, BuiltInRegistries.SOUND_EVENT,
                BuiltInRegistries.PARTICLE_TYPE, BuiltInRegistries.ATTRIBUTE, BuiltInRegistries.MOB_EFFECT, BuiltInRegistries.BLOCK,
                BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.ITEM, BuiltInRegistries.CREATIVE_MODE_TAB));
        Registry<?> skills = skillRegistry();
        if (skills != null) registries.add(skills);
        registries.add(NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
        Set<ResourceKey<?>> posted = new HashSet<>();
        for (Registry<?> registry : registries) {
            modBus.post(new RegisterEvent(registry.key(), registry));
            posted.add(registry.key());
        }
        for (DeferredRegister<?> register : DeferredRegister.all())
            if (!posted.contains(register.getRegistryKey()))
                LOGGER.warn("No stand-in registry for {} (DeferredRegister of {})", register.getRegistryKey(), register.getNamespace());
    }

    /**
     * Binds the items listed by every {@code data/<ns>/tags/item/<path>.json} on the class path to that tag, as
     * the host does when it loads data packs; an entry {@code #ns:path} takes in the items of that tag's files.
     */
    private static void bindItemTags() {
        Map<ResourceLocation, List<String>> files = new HashMap<>();
        forEachClassPathFile("data", ITEM_TAG_FILE, (m, json) -> {
            List<String> values = files.computeIfAbsent(ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2)), id -> new ArrayList<>());
            JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("values").forEach(v -> values.add(v.getAsString()));
        });
        for (ResourceLocation tag : files.keySet())
            for (ResourceLocation item : tagItems(tag, files, new HashSet<>()))
                BuiltInRegistries.ITEM.getHolder(item).ifPresent(holder -> holder.addTag(ItemTags.create(tag)));
    }

    /**
     * Hands the text of every file under {@code dir} whose path from its class path root matches {@code path}, in class
     * folders and jars alike, to {@code visitor} with the path's matcher.
     */
    public static void forEachClassPathFile(String dir, Pattern path, BiConsumer<Matcher, String> visitor) {
        try {
            for (java.net.URL root : Collections.list(loader().getResources(dir))) {
                if ("file".equals(root.getProtocol())) {
                    Path base = Path.of(root.toURI()).getParent();
                    try (Stream<Path> all = Files.walk(base.resolve(dir))) {
                        for (Path file : all.filter(Files::isRegularFile).toList()) {
                            Matcher m = path.matcher(base.relativize(file).toString().replace(File.separatorChar, '/'));
                            if (m.matches()) visitor.accept(m, Files.readString(file));
                        }
                    }
                } else if ("jar".equals(root.getProtocol()) && root.openConnection() instanceof java.net.JarURLConnection c) {
                    try (JarFile jar = new JarFile(Path.of(c.getJarFileURL().toURI()).toFile())) {
                        for (JarEntry e : Collections.list(jar.entries())) {
                            Matcher m = path.matcher(e.getName());
                            if (m.matches() && !e.isDirectory()) try (InputStream in = jar.getInputStream(e)) {
                                visitor.accept(m, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read " + path + " on the class path", e);
        }
    }

    private static Set<ResourceLocation> tagItems(ResourceLocation tag, Map<ResourceLocation, List<String>> files, Set<ResourceLocation> seen) {
        Set<ResourceLocation> items = new HashSet<>();
        if (!seen.add(tag)) return items;
        for (String value : files.getOrDefault(tag, List.of())) {
            if (value.startsWith("#")) items.addAll(tagItems(ResourceLocation.parse(value.substring(1)), files, seen));
            else items.add(ResourceLocation.parse(value));
        }
        return items;
    }

    private static Set<String> gameRuleIds() {
        Set<String> ids = new HashSet<>();
        for (GameRules.Key<?> key : GameRules.keys()) ids.add(key.getId());
        return ids;
    }

    /** Calls a public static no-argument method of another owner's class if that class is on the class path. */
    private static void callIfPresent(String className, String method) {
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return;
        }
        try {
            type.getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(className + "." + method + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call " + className + "." + method, e);
        }
    }

    /** Loads (without initialising) the mod's classes that carry @Mod or @EventBusSubscriber, sorted by name. */
    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : StandInHost.class.getClassLoader();
    }

    private static List<Class<?>> scanModClasses() {
        Set<String> names = new TreeSet<>();
        Deque<Path> entries = new ArrayDeque<>();
        Set<Path> seen = new HashSet<>();
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) if (!e.isEmpty()) entries.add(Path.of(e));
        try {
            // A launcher with its own class loader (as Maven's exec:java) keeps the mod off java.class.path.
            for (java.net.URL url : java.util.Collections.list(loader().getResources(MOD_PACKAGE))) {
                String u = url.toString();
                if (u.startsWith("file:")) entries.add(Path.of(url.toURI()).getParent().getParent());
                else if (u.startsWith("jar:file:")) entries.add(Path.of(java.net.URI.create(u.substring(4, u.indexOf("!/")))));
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot list " + MOD_PACKAGE, e);
        }
        while (!entries.isEmpty()) {
            Path entry = entries.poll().toAbsolutePath().normalize();
            if (!seen.add(entry) || !Files.exists(entry)) continue;
            try {
                if (Files.isDirectory(entry)) scanDirectory(entry, names);
                else scanJar(entry, names, entries);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot scan " + entry, e);
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            try {
                classes.add(Class.forName(name, false, loader()));
            } catch (ClassNotFoundException | LinkageError e) {
                throw new IllegalStateException("Cannot load mod class " + name, e);
            }
        }
        return classes;
    }

    private static void scanDirectory(Path root, Set<String> names) throws IOException {
        Path dir = root.resolve(MOD_PACKAGE);
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator)
                if (marked(Files.readAllBytes(file))) names.add(className(root.relativize(file).toString().replace(File.separatorChar, '/')));
        }
    }

    /** Scans a jar, and queues the jars its manifest's Class-Path names (as a test runner's launcher jar does). */
    private static void scanJar(Path jar, Set<String> names, Deque<Path> entries) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            for (JarEntry e : Collections.list(file.entries())) {
                if (!e.getName().startsWith(MOD_PACKAGE) || !e.getName().endsWith(".class")) continue;
                try (InputStream in = file.getInputStream(e)) {
                    if (marked(in.readAllBytes())) names.add(className(e.getName()));
                }
            }
            String classPath = file.getManifest() == null ? null : file.getManifest().getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            if (classPath != null)
                for (String url : classPath.trim().split("\\s+"))
                    if (!url.isEmpty()) entries.add(Path.of(jar.getParent().toUri().resolve(url)));
        }
    }

    private static boolean marked(byte[] classFile) {
        String text = new String(classFile, StandardCharsets.ISO_8859_1);
        return text.contains(MOD_MARK) || text.contains(SUBSCRIBER_MARK);
    }

    private static String className(String path) { return path.substring(0, path.length() - ".class".length()).replace('/', '.'); }
}
