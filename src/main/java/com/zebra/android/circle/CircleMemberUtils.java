/*
 * Helpers over circle members. sortMembers orders a member list in place, with the founder first
 * and the rest by creation time and then name. isCircleMember checks whether a user id is the
 * circle's founder or appears in a member list.
 */
package com.zebra.android.circle;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleMember;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CircleMemberUtils {

	/**
	 * 对CircleMember集合排序：founderId 对应的成员排在最前，其余按createTime排序，createTime相同时按成员名排序
	 * 
	 * @param founderId
	 *            排在最前的成员的用户ID（各调用处传入圈主ID）
	 * @param members
	 *            要排序的集合
	 */
	public static void sortMembers(String founderId, List<CircleMember> members) {
		// Sorts the caller's list in place using a comparator bound to founderId.
		Collections.sort(members, new MemberComparator(founderId));
	}

	/**
	 * Raw Comparator, so compare casts both elements to CircleMember before comparing them.
	 */
	private static class MemberComparator implements Comparator {
		private final String founderId;

		public MemberComparator(String founderId) {
			this.founderId = founderId;
		}

		@Override
		public int compare(Object item1, Object item2) {
			return compareMembers((CircleMember) item1, (CircleMember) item2);
		}

		public int compareMembers(CircleMember member1, CircleMember member2) {
			// The founder comes first; two entries that both match or both don't fall through
			// to time and name.
			if (member1.getMemberId().equals(founderId)
					&& !member2.getMemberId().equals(founderId)) {
				return -1;
			} else if (!member1.getMemberId().equals(founderId)
					&& member2.getMemberId().equals(founderId)) {
				return 1;
			}
			// An earlier createTime sorts first, so 100 comes before 200. Equal times are ordered
			// by member name using String.compareTo.
			if (member1.getCreateTime() > member2.getCreateTime()) {
				return 1;
			} else if (member1.getCreateTime() < member2.getCreateTime()) {
				return -1;
			} else {
				return member1.getMemberName().compareTo(member2.getMemberName());
			}
		}
	}

	/**
	 * 判断userId是否是群成员
	 * 
	 * @param userId
	 *            需要判断的用户ID
	 * @param circleInfo
	 *            群对象
	 * @param circleMembers
	 *            群成员数组
	 * @return 是群主或群成员时返回true
	 */
	public static boolean isCircleMember(String userId, CircleInfo circleInfo,
			List<CircleMember> circleMembers) {
		// A null userId is never a member. Otherwise the founder id is checked before the list,
		// and the scan returns at the first matching member id.
		if (userId == null) {
			return false;
		}
		if (circleInfo.getFounderId() != null && circleInfo.getFounderId().equals(userId)) {
			return true;
		}
		for (CircleMember item : circleMembers) {
			if (item.getMemberId().equals(userId)) {
				return true;
			}
		}
		return false;
	}

}
