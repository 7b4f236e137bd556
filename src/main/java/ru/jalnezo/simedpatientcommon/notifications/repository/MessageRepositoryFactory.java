package ru.jalnezo.simedpatientcommon.notifications.repository;

/**
 * Создает репозитории сообщений
 */
public class MessageRepositoryFactory {

    /**
     * Новый экземпляр репозитория; класс должен иметь открытый конструктор без параметров.
     */
    public static <T> T create(Class<T> repositoryClass) {
        try {
            return repositoryClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Не удалось создать " + repositoryClass.getName(), e);
        }
    }
}
