/**
 * The type of an object the game keeps and draws; RichTextView is one. No caller uses a member of
 * it.
 */
interface Entity
{
}
