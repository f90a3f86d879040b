// Stand-in for Realm (io.realm.Realm): an in-memory object store shared by every Realm instance of the process.
// Stored objects are the managed ones that queries return; insertOrUpdate stores copies; copyFromRealm detaches copies.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    static final Map<Class<?>, List<RealmModel>> TABLES = new HashMap<>();
    private static final ReentrantLock WRITE = new ReentrantLock();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();
    private static Map<Class<?>, List<RealmModel>> undo;
    private static Context appContext;
    private static RealmConfiguration defaultConfiguration;

    private boolean closed;

    private Realm() {
    }

    /** A new application (a new process, or a new Robolectric test) starts with an empty store. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The store lives only in memory, so data does not outlast the process, unlike Realm's
        // on-disk file.
        if (app != appContext) {
            synchronized (TABLES) {
                TABLES.clear();
            }
            appContext = app;
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        // The configuration is only kept and nothing here reads it, while Realm uses it to choose
        // and open the file.
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        // Unlike Realm, which hands out a reference-counted instance per thread and throws when it
        // is used on another thread, this makes a new instance on every call with no thread check.
        return new Realm();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // Only sets the flag, so the store stays usable through a closed instance, whereas Realm
        // throws IllegalStateException on a closed one.
        closed = true;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        if (WRITE.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        WRITE.lock();
        synchronized (TABLES) {
            undo = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmModel>> e : TABLES.entrySet()) {
                undo.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        }
    }

    public void commitTransaction() {
        requireTransaction();
        undo = null;
        WRITE.unlock();
    }

    public void cancelTransaction() {
        requireTransaction();
        // Only the table lists are restored, so fields changed on already stored objects keep
        // their new values, unlike Realm, which discards every change made in the cancelled
        // transaction.
        synchronized (TABLES) {
            TABLES.clear();
            TABLES.putAll(undo);
        }
        undo = null;
        WRITE.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (WRITE.isHeldByCurrentThread()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        requireTransaction();
        synchronized (TABLES) {
            Field key = primaryKey(clazz);
            if (key == null) {
                throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
            }
            if (findByKey(clazz, key, primaryKeyValue) != null) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
            }
            E object = newInstance(clazz);
            set(key, object, primaryKeyValue);
            table(clazz).add(object);
            return object;
        }
    }

    public void insertOrUpdate(RealmModel object) {
        requireTransaction();
        synchronized (TABLES) {
            upsert(object);
        }
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        requireTransaction();
        synchronized (TABLES) {
            for (RealmModel object : objects) {
                upsert(object);
            }
        }
    }

    public void delete(Class<? extends RealmModel> clazz) {
        requireTransaction();
        synchronized (TABLES) {
            TABLES.remove(clazz);
        }
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        // Any object is copied, managed or not, whereas Realm throws IllegalArgumentException for
        // an object it does not manage.
        return (E) detach(realmObject);
    }

    // ---- store internals, shared with RealmQuery and RealmObject ----

    static void deleteManaged(RealmModel object) {
        requireTransaction();
        synchronized (TABLES) {
            List<RealmModel> rows = TABLES.get(object.getClass());
            if (rows == null || !removeSame(rows, object)) {
                throw new IllegalStateException("Object is not managed by Realm, or was already deleted");
            }
        }
    }

    static List<RealmModel> rows(Class<?> clazz) {
        synchronized (TABLES) {
            List<RealmModel> rows = TABLES.get(clazz);
            return rows == null ? new ArrayList<RealmModel>() : new ArrayList<>(rows);
        }
    }

    static Object get(Object object, String fieldName) {
        for (Field f : fields(object.getClass())) {
            if (f.getName().equals(fieldName)) {
                try {
                    return f.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                + object.getClass().getSimpleName() + "'.");
    }

    private static void requireTransaction() {
        if (!WRITE.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private static List<RealmModel> table(Class<?> clazz) {
        List<RealmModel> rows = TABLES.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            TABLES.put(clazz, rows);
        }
        return rows;
    }

    private static boolean removeSame(List<RealmModel> rows, Object object) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == object) {
                rows.remove(i);
                return true;
            }
        }
        return false;
    }

    private static RealmModel upsert(RealmModel object) {
        List<RealmModel> rows = table(object.getClass());
        for (RealmModel row : rows) {
            if (row == object) {
                return object;
            }
        }
        Field key = primaryKey(object.getClass());
        RealmModel target = key == null ? null : findByKey(object.getClass(), key, read(key, object));
        boolean isNew = target == null;
        if (isNew) {
            target = newInstance(object.getClass());
        }
        for (Field f : fields(object.getClass())) {
            Object value = read(f, object);
            if (value instanceof RealmModel) {
                value = upsert((RealmModel) value);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object item : (RealmList<?>) value) {
                    list.add(item instanceof RealmModel ? upsert((RealmModel) item) : item);
                }
                value = list;
            }
            set(f, target, value);
        }
        if (isNew) {
            rows.add(target);
        }
        return target;
    }

    private static Object detach(Object object) {
        if (object instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : (RealmList<?>) object) {
                list.add(detach(item));
            }
            return list;
        }
        if (!(object instanceof RealmModel)) {
            return object;
        }
        Object copy = newInstance(object.getClass());
        for (Field f : fields(object.getClass())) {
            set(f, copy, detach(read(f, object)));
        }
        return copy;
    }

    private static RealmModel findByKey(Class<?> clazz, Field key, Object value) {
        List<RealmModel> rows = TABLES.get(clazz);
        if (rows != null) {
            for (RealmModel row : rows) {
                if (RealmQuery.same(read(key, row), value)) {
                    return row;
                }
            }
        }
        return null;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    private static List<Field> fields(Class<?> clazz) {
        synchronized (FIELDS) {
            List<Field> list = FIELDS.get(clazz);
            if (list != null) {
                return list;
            }
            list = new ArrayList<>();
            // Every non-static field is stored and copied, transient and @Ignore ones included,
            // which Realm leaves out.
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        list.add(f);
                    }
                }
            }
            FIELDS.put(clazz, list);
            return list;
        }
    }

    private static Object read(Field f, Object object) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object object, Object value) {
        Class<?> type = f.getType();
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == int.class || type == Integer.class) {
                value = n.intValue();
            } else if (type == long.class || type == Long.class) {
                value = n.longValue();
            }
        }
        try {
            f.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E newInstance(Class<?> clazz) {
        try {
            Constructor<?> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            return (E) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an instance of " + clazz.getName(), e);
        }
    }
}
