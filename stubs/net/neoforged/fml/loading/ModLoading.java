// Stand-in for NeoForge FML: the loader that boots mods (mod bus, @Mod construction, subscribers, lifecycle events).
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.GameData;

public final class ModLoading {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");

    private static final Map<Class<?>, ModContainer> LOADED = new LinkedHashMap<>();
    private static Dist loadedDist;
    private static RuntimeException failure;

    // Finds every mod whose META-INF/neoforge.mods.toml is on the classpath and loads its @Mod classes.
    public static synchronized List<ModContainer> load(Dist dist) {
        List<ModContainer> containers = new ArrayList<>();
        try {
            ClassLoader loader = ModLoading.class.getClassLoader();
            Enumeration<URL> tomls = loader.getResources(MODS_TOML);
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                List<String> modIds = readModIds(toml);
                String url = toml.toString();
                Path root = Path.of(URI.create(
                        url.substring(0, url.length() - MODS_TOML.length()).replaceFirst("^jar:(.*)!/$", "$1")));
                for (String className : classesWith(root, "", Mod.class)) {
                    Class<?> modClass = Class.forName(className, false, loader);
                    Mod mod = modClass.getAnnotation(Mod.class);
                    if (mod != null && modIds.contains(mod.value())) {
                        containers.add(load(modClass, dist));
                    }
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Mod discovery failed", e);
        }
        return containers;
    }

    // Loads one @Mod class. Safe to call again: later calls return the container of the first load.
    public static synchronized ModContainer load(Class<?> modClass, Dist dist) {
        if (failure != null) {
            throw new IllegalStateException("Mod loading failed earlier", failure);
        }
        if (loadedDist != null && loadedDist != dist) {
            throw new IllegalStateException("Mods were already loaded as " + loadedDist + ", not " + dist);
        }
        ModContainer existing = LOADED.get(modClass);
        if (existing != null) {
            return existing;
        }
        loadedDist = dist;
        try {
            ModContainer container = loadMod(modClass, dist);
            LOADED.put(modClass, container);
            return container;
        } catch (RuntimeException | Error e) {
            failure = e instanceof RuntimeException re ? re : new IllegalStateException(e);
            throw e;
        }
    }

    private static ModContainer loadMod(Class<?> modClass, Dist dist) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) {
            throw new IllegalArgumentException(modClass.getName() + " has no @Mod annotation");
        }
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer();

        construct(modClass, modBus, container, dist);
        registerSubscribers(modClass, mod.value(), modBus, dist);

        GameData.postRegisterEvents(modBus);
        // Configs get their Loading event right here and keep their defaults, whereas FML first
        // reads each config file.
        for (ModConfig config : container.getConfigs()) {
            modBus.post(new ModConfigEvent.Loading(config));
        }
        FMLCommonSetupEvent setup = modBus.post(new FMLCommonSetupEvent());
        // Queued work runs as soon as this one mod's setup event is posted, before any later mod
        // is loaded, whereas FML runs it after the setup event has reached every mod.
        setup.runEnqueuedWork();
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        if (dist == Dist.CLIENT) {
            modBus.post(new RegisterMenuScreensEvent());
        }
        return container;
    }

    // The @Mod constructor may take the mod bus, the container and the dist, in any order.
    private static void construct(Class<?> modClass, IEventBus modBus, ModContainer container, Dist dist) {
        Constructor<?>[] constructors = modClass.getConstructors();
        if (constructors.length != 1) {
            throw new IllegalStateException(modClass.getName() + " needs exactly one public constructor");
        }
        Constructor<?> constructor = constructors[0];
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) {
                args[i] = modBus;
            } else if (types[i] == ModContainer.class) {
                args[i] = container;
            } else if (types[i] == Dist.class) {
                args[i] = dist;
            } else {
                throw new IllegalStateException("Unsupported @Mod constructor parameter " + types[i].getName());
            }
        }
        try {
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass.getName(), e);
        }
    }

    // Each @SubscribeEvent method of an @EventBusSubscriber class in the mod's package goes on the mod bus
    // when its event is a mod-bus event, on the game bus otherwise.
    private static void registerSubscribers(Class<?> modClass, String modId, IEventBus modBus, Dist dist) {
        Path root;
        try {
            root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        String packagePrefix = modClass.getPackageName().replace('.', '/') + "/";
        for (String className : classesWith(root, packagePrefix, EventBusSubscriber.class)) {
            Class<?> subscriber;
            try {
                subscriber = Class.forName(className, false, modClass.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
            if (annotation == null
                    || !(annotation.modid().isEmpty() || annotation.modid().equals(modId))
                    || !Arrays.asList(annotation.value()).contains(dist)) {
                continue;
            }
            for (Method method : subscriber.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe == null) {
                    continue;
                }
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    throw new IllegalStateException("@SubscribeEvent method " + method
                            + " in an @EventBusSubscriber class must be static and take one event");
                }
                Class<? extends Event> eventType = method.getParameterTypes()[0].asSubclass(Event.class);
                IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? modBus : NeoForge.EVENT_BUS;
                addListener(bus, subscribe, eventType, method);
            }
        }
    }

    private static <T extends Event> void addListener(IEventBus bus, SubscribeEvent subscribe, Class<T> eventType,
            Method method) {
        method.setAccessible(true);
        Consumer<T> listener = event -> {
            try {
                method.invoke(null, event);
            } catch (InvocationTargetException e) {
                throw rethrow(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
        bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), eventType, listener);
    }

    private static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException runtime) {
            return runtime;
        }
        if (cause instanceof Error error) {
            throw error;
        }
        return new IllegalStateException(cause);
    }

    // Names of the classes under root (a directory or a jar) in the package prefix whose class file
    // names the annotation; the caller checks the annotation itself after loading.
    private static List<String> classesWith(Path root, String packagePrefix, Class<?> annotation) {
        byte[] descriptor = ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        List<String> found = new ArrayList<>();
        Path path = root;
        try {
            if (Files.isDirectory(path)) {
                Path start = path.resolve(packagePrefix);
                if (!Files.isDirectory(start)) {
                    return found;
                }
                try (Stream<Path> files = Files.walk(start)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                        if (contains(Files.readAllBytes(file), descriptor)) {
                            found.add(className(path.relativize(file).toString().replace('\\', '/')));
                        }
                    }
                }
            } else {
                try (JarFile jar = new JarFile(path.toFile())) {
                    for (JarEntry entry : jar.stream().toList()) {
                        String name = entry.getName();
                        if (name.startsWith(packagePrefix) && name.endsWith(".class")) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                if (contains(in.readAllBytes(), descriptor)) {
                                    found.add(className(name));
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot scan " + root, e);
        }
        return found;
    }

    private static String className(String classFile) {
        return classFile.substring(0, classFile.length() - ".class".length()).replace('/', '.');
    }

    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    private static List<String> readModIds(URL toml) throws IOException {
        List<String> ids = new ArrayList<>();
        try (InputStream in = toml.openStream()) {
            Matcher matcher = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (matcher.find()) {
                ids.add(matcher.group(1));
            }
        }
        return ids;
    }
}
