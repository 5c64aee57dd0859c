package com.torrenex.agent.base.probe2;

import com.torrenex.agent.base.ai.message.AiModelInterceptor;
import com.torrenex.agent.base.apache5.intercept.HttpClientProbe;
import com.torrenex.agent.base.fileio.AverageSizeInterceptor;
import com.torrenex.agent.base.grpc.GrpcInterceptor;
import com.torrenex.agent.base.hibernate.HibernateInterceptor;
import com.torrenex.agent.base.hibernate.HibernateQueryInterceptor;
import com.torrenex.agent.base.hibernate.InterceptionState;
import com.torrenex.agent.base.kafka.KafkaProbe;
import com.torrenex.agent.base.kafka.KafkaProbe2;
import com.torrenex.agent.base.mongo.MongoAsyncTracer;
import com.torrenex.agent.base.util.InterceptionDefinition;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The library probes' interception lists against the libraries they name, in the versions the agent notes give
 * (the build copies them, to read only): every intercepted method of a library exists, by name and descriptor,
 * in at least one version. The JDK's and the agent's own classes are not checked.
 */
class InterceptionListsTest {

    /**
     * Named by the probes but in none of the versions read here (MongoDB operations taking an OperationContext,
     * pipeline updates of the 3.x asynchronous driver, Hibernate 3 and 6 internals, a gRPC call's start): kept
     * as the first commit lists them; any other absent method fails.
     */
    private static final Set<String> ABSENT = new TreeSet<>(Set.of(
            "com/mongodb/DBCollection.remove(Lcom/mongodb/DBObject;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
            "com/mongodb/async/client/MongoCollectionImpl.findOneAndUpdate(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
            "com/mongodb/async/client/MongoCollectionImpl.updateMany(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
            "com/mongodb/async/client/MongoCollectionImpl.updateOne(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/AggregateOperationImpl.executeAsync(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/AggregateToCollectionOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/AggregateToCollectionOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/BaseFindAndModifyOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/CommandCursor.getMore(Lcom/mongodb/internal/connection/OperationContext;)V",
            "com/mongodb/internal/operation/CommandReadOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/CommandWriteOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/CountDocumentsOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/CountOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/CreateCollectionOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/CreateIndexesOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/CreateViewOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/DistinctOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/DropCollectionOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/DropDatabaseOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/DropIndexOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/EstimatedDocumentCountOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/FindOperation.execute(Lcom/mongodb/internal/binding/ReadBinding;Lcom/mongodb/internal/connection/OperationContext;)Lcom/mongodb/internal/operation/BatchCursor;",
            "com/mongodb/internal/operation/FindOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/MapReduceToCollectionOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/MapReduceWithInlineResultsOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/MixedBulkWriteOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "com/mongodb/internal/operation/RenameCollectionOperation.executeAsync(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
            "io/grpc/internal/DelayedClientCall.internalStart(Lio/grpc/ClientCall$Listener;)V",
            "org/hibernate/engine/PersistenceContext.addCollection(Lorg/hibernate/collection/PersistentCollection;)Lorg/hibernate/engine/CollectionEntry;",
            "org/hibernate/engine/PersistenceContext.addCollection(Lorg/hibernate/collection/PersistentCollection;Lorg/hibernate/engine/CollectionEntry;Ljava/io/Serializable;Lorg/hibernate/EntityMode;)V",
            "org/hibernate/loader/entity/EntityLoader.load(Lorg/hibernate/engine/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;)Ljava/lang/Object;",
            "org/hibernate/query/sql/internal/NativeQueryImpl.scroll(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
            "org/hibernate/query/sqm/internal/SqmQueryImpl.doExecuteUpdate()I",
            "org/hibernate/query/sqm/internal/SqmQueryImpl.doList()Ljava/util/List;",
            "org/hibernate/query/sqm/internal/SqmQueryImpl.doScroll(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;",
            "org/hibernate/sql/results/jdbc/internal/DeferredResultSetAccess.<init>(Lorg/hibernate/sql/exec/spi/JdbcSelect;Lorg/hibernate/sql/exec/spi/JdbcParameterBindings;Lorg/hibernate/sql/exec/spi/ExecutionContext;Lorg/hibernate/sql/exec/spi/JdbcSelectExecutor$StatementCreator;I)V"));

    private static Map<String, Set<String>> libraryMethods() throws IOException {
        Map<String, Set<String>> methods = new HashMap<>();
        File[] jars = new File(System.getProperty("intercepted.libraries")).listFiles();
        for (File jar : jars) {
            try (ZipFile zip = new ZipFile(jar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    if (!entry.getName().endsWith(".class") || entry.getName().startsWith("META-INF")) {
                        continue;
                    }
                    try (InputStream in = zip.getInputStream(entry)) {
                        ClassReader reader = new ClassReader(in);
                        Set<String> members = methods.computeIfAbsent(reader.getClassName(), name -> new HashSet<>());
                        reader.accept(new ClassVisitor(Opcodes.ASM9) {
                            @Override
                            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                                members.add(name + descriptor);
                                return null;
                            }
                        }, ClassReader.SKIP_CODE);
                    }
                }
            }
        }
        return methods;
    }

    @Test
    void everyInterceptedLibraryMethodExistsInAVersionOfItsLibrary() throws IOException {
        Map<String, Set<String>> methods = libraryMethods();
        HttpClientProbe http = new HttpClientProbe();
        InterceptionState persistence = new InterceptionState(true);
        AbstractProbe[] probes = {http, http.getUrlRecorder(), http.getConnectionRecorder(), new KafkaProbe(), new KafkaProbe2(),
                new MongoAsyncTracer(), new HibernateInterceptor(persistence, false), new HibernateQueryInterceptor(persistence, false),
                new AiModelInterceptor(), new GrpcInterceptor(), new AverageSizeInterceptor()};
        Set<String> missing = new TreeSet<>();
        int checked = 0;
        for (AbstractProbe probe : probes) {
            for (InterceptionDefinition definition : probe.getInterceptionMethods()) {
                // a class may exclude subclasses after '|'
                String type = definition.getClassName().replace('.', '/').split("\\|")[0];
                if (type.matches("(java|javax|jdk|sun|com/sun|com/ibm|com/torrenex)/.*")) {
                    continue;
                }
                checked++;
                String name = definition.getMethodName();
                String descriptor = definition.getSignature();
                Set<String> members = methods.getOrDefault(type, Collections.emptySet());
                boolean found = descriptor == null || descriptor.equals("*")
                        ? members.stream().anyMatch(member -> member.startsWith(name + "("))
                        : members.contains(name + descriptor);
                if (!found) {
                    missing.add(type + "." + name + (descriptor == null ? "" : descriptor));
                }
            }
        }
        assertTrue(checked > 400, "checked " + checked);
        assertEquals(ABSENT, missing);
    }
}
