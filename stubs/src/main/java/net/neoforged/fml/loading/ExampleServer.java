// Stand-in for NeoForge FML (FancyModLoader): example dedicated-server main, written for galroro.
package net.neoforged.fml.loading;

import dev.architectury.networking.NetworkManager;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Starts the stand-in server with one level and the player "Steve", prints what the mod registered,
 * then runs each line of standard input as a server-console command and prints its feedback.
 * "stop" or the end of input stops the server.
 */
public final class ExampleServer {
    private static final String NAMESPACE = "galroro";

    private ExampleServer() {}

    public static void main(String[] args) throws IOException {
        StandInHost.start();
        StandInHost.addPlayer("Steve");
        System.out.println("Registered by " + NAMESPACE + ":");
        Registry<?> skills = StandInHost.skillRegistry();
        if (skills != null) print("skills", ids(skills));
        print("items", ids(BuiltInRegistries.ITEM));
        print("entity types", ids(BuiltInRegistries.ENTITY_TYPE));
        print("effects", ids(BuiltInRegistries.MOB_EFFECT));
        print("sounds", ids(BuiltInRegistries.SOUND_EVENT));
        print("data components", ids(BuiltInRegistries.DATA_COMPONENT_TYPE));
        print("loot modifier codecs", ids(NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS));
        print("payloads server->client", payloads(NetworkManager.Side.S2C));
        print("payloads client->server", payloads(NetworkManager.Side.C2S));
        print("game rules", StandInHost.modGameRules());
        System.out.println("Console: type a command without '/', 'stop' to end.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("stop")) break;
            try {
                List<String> feedback = StandInHost.runCommand(line);
                if (feedback.isEmpty()) System.out.println("(no feedback)");
                feedback.forEach(System.out::println);
            } catch (RuntimeException e) {
                System.out.println("Command failed: " + e);
            }
        }
        StandInHost.stop();
        System.out.println("Server stopped.");
    }

    private static List<String> ids(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(NAMESPACE)).map(ResourceLocation::toString).sorted().toList();
    }

    private static List<String> payloads(NetworkManager.Side side) {
        return NetworkManager.registeredTypes(side).stream().filter(id -> id.getNamespace().equals(NAMESPACE)).map(ResourceLocation::toString).toList();
    }

    private static void print(String what, List<String> ids) {
        System.out.println("  " + what + " (" + ids.size() + "):" + (ids.isEmpty() ? " none" : ""));
        ids.forEach(id -> System.out.println("    " + id));
    }
}
