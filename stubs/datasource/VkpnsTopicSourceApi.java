// Stand-in for the VK push SDK's topic API, which push.usecase.VkpnsTopicRepository holds.
package datasource;

public interface VkpnsTopicSourceApi {
}
