// Stand-in for the VK push SDK's push storage, which push.usecase.VkpnsTopicRepository holds.
package storage;

public interface PushStorage {
}
