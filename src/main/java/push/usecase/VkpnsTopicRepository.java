/*
 * Holds the topic source, the push storage, the coroutine dispatcher and a logger tagged
 * "TopicRepo" for topic work. All four are checked to be non-null at construction.
 */
package push.usecase;

import com.vk.push.common.Logger;

import datasource.VkpnsTopicSourceApi;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

import storage.PushStorage;

public final class VkpnsTopicRepository {
    public final CoroutineDispatcher dispatcher;
    public final Logger logger;
    public final PushStorage pushStorage;
    public final VkpnsTopicSourceApi topicSourceApi;

    public VkpnsTopicRepository(VkpnsTopicSourceApi vkpnsTopicSourceApi, PushStorage pushStorage, CoroutineDispatcher dispatcher, Logger logger) {
        Intrinsics.checkNotNullParameter(vkpnsTopicSourceApi, "vkpnsTopicSourceApi");
        Intrinsics.checkNotNullParameter(pushStorage, "pushStorage");
        Intrinsics.checkNotNullParameter(dispatcher, "dispatcher");
        Intrinsics.checkNotNullParameter(logger, "rootLogger");
        this.topicSourceApi = vkpnsTopicSourceApi;
        this.pushStorage = pushStorage;
        this.dispatcher = dispatcher;
        // The stored logger is a child created with a fixed tag, not the root logger itself.
        this.logger = logger.createLogger("TopicRepo");
    }

    /**
     * Mask bit 4, the third parameter, means the dispatcher was omitted and Dispatchers.getIO()
     * replaces it. All other arguments are used as given.
     */
    public VkpnsTopicRepository(VkpnsTopicSourceApi vkpnsTopicSourceApi, PushStorage pushStorage, CoroutineDispatcher dispatcher, Logger logger, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(vkpnsTopicSourceApi, pushStorage, (i & 4) != 0 ? Dispatchers.getIO() : dispatcher, logger);
    }
}
