/*
 * Parses JSON into Comment objects by giving DalrivikParser a fresh Comment.
 */
package com.dalrivik.goldcoupon.parser;

import com.dalrivik.goldcoupon.model.Comment;

public class CommentParser extends DalrivikParser<Comment> {

    @Override
    Comment getObject() {
        return new Comment();
    }

}
