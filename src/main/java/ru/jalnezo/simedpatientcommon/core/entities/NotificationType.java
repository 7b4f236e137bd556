package ru.jalnezo.simedpatientcommon.core.entities;

/***
 * Тип уведомления
 */
public enum NotificationType
{
    /**
     * Unknown is first, so its ordinal is 0. Inserting values anywhere but the end shifts every
     * later ordinal.
     */
    Unknown,
    /***
     * Результат авторизации
     */
    AuthorizationResult,
    /***
     * Результат регистрации в клинике
     */
    RegistrationResult,
    /***
     * Уведомление
     */
    Notification,
    /***
     * Рассылка
     */
    Mailing,
    /***
     * Уведомление о записи на прием
     */
    ReceptionRecord,
    /***
     * Сообщение о проблемах в работе приложения
     */
    SiMedMobileProblem,
    /***
     * Медицинская запись
     */
    MedicalRecord,
    /***
     * Акция
     */
    Action,
    /***
     * Документ на разбор
     */
    DocumentForReview
}
